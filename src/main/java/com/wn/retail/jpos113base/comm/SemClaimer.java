package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;

/**
 * A claim shared by all instances and processes that use the same semaphore name. It is kept as
 * a lock on a file named after the semaphore in java.io.tmpdir; the file holds the name of the
 * application that holds the claim.
 */
public final class SemClaimer
{
    /**
     * Milliseconds between lock attempts. It also bounds each single wait, even for JPOS_FOREVER.
     */
    private static final long RETRY_INTERVAL = 50;

    /**
     * One open channel per semaphore file in this JVM: closing any channel of a file may drop
     * every lock the JVM holds on it, so the channels stay open.
     */
    private static final Map<String,Semaphore> semaphores = new HashMap<String,Semaphore>();

    private final Semaphore semaphore;
    private FileLock heldLock = null;

    public SemClaimer( String name ) throws IOException
    {
        // Characters other than letters, digits, '.', '_' and '-' become '_'. For example, "COM1:"
        // gives "COM1_.sem", so names differing only there share one semaphore.
        final File file = new File(System.getProperty("java.io.tmpdir"), name.replaceAll("[^A-Za-z0-9._-]", "_") + ".sem");
        // Lookup and creation happen under one lock, so two instances of one name never open two
        // channels of one file.
        synchronized( semaphores )
        {
            Semaphore s = semaphores.get(file.getPath());
            if( s == null )
            {
                // Mode "rw" creates the file if it is absent. The channel is kept for the life of
                // the JVM.
                s = new Semaphore(new RandomAccessFile(file, "rw").getChannel());
                semaphores.put(file.getPath(), s);
            }
            semaphore = s;
        }
    }

    /**
     * @return JposConst.JPOS_SUCCESS once the claim is held, JPOS_E_TIMEOUT if it was not free
     *         within timeout milliseconds (JPOS_FOREVER waits), JPOS_E_FAILURE on an I/O error.
     */
    public int claim( int timeout, String applName )
    {
        // For JPOS_FOREVER this deadline is ignored below.
        final long deadline = System.currentTimeMillis() + timeout;
        synchronized( semaphore )
        {
            try
            {
                while( true )
                {
                    // A claim held in this JVM is known only from holder. tryLock throws
                    // OverlappingFileLockException, rather than returning null, for a lock this
                    // JVM already holds.
                    final FileLock lock = semaphore.holder == null ? semaphore.channel.tryLock() : null;
                    if( lock != null )
                    {
                        // The name goes into the file so getApplName in another process can read
                        // who holds the claim.
                        semaphore.write(applName);
                        semaphore.holder = applName;
                        heldLock = lock;
                        return JposConst.JPOS_SUCCESS;
                    }
                    final long left = deadline - System.currentTimeMillis();
                    if( timeout != JposConst.JPOS_FOREVER && left <= 0 )
                    {
                        return JposConst.JPOS_E_TIMEOUT;
                    }
                    // A release in this JVM ends the wait through notifyAll. A release in another
                    // process is seen only by retrying, hence the bound of RETRY_INTERVAL.
                    semaphore.wait(timeout == JposConst.JPOS_FOREVER ? RETRY_INTERVAL : Math.min(left, RETRY_INTERVAL));
                }
            }
            catch( final IOException e )
            {
                return JposConst.JPOS_E_FAILURE;
            }
            catch( final InterruptedException e )
            {
                // wait cleared the interrupt flag; set it again for the caller.
                Thread.currentThread().interrupt();
                return JposConst.JPOS_E_FAILURE;
            }
        }
    }

    public void release()
    {
        synchronized( semaphore )
        {
            // An instance that holds no claim does nothing here, so it cannot drop another
            // instance's claim.
            if( heldLock != null )
            {
                try
                {
                    // The name is cleared while the lock is still held, so no reader finds a stale
                    // holder.
                    semaphore.write("");
                    heldLock.release();
                }
                catch( final IOException e )
                {
                    // the lock is gone with the channel anyway
                }
                heldLock = null;
                semaphore.holder = null;
                // Wakes instances of this JVM that wait in claim.
                semaphore.notifyAll();
            }
        }
    }

    /**
     * @return "" when nobody holds the claim, the holder's application name when an instance of
     *         this or another process holds it, null when that cannot be read.
     */
    public String getApplName()
    {
        synchronized( semaphore )
        {
            // Answered from holder, because tryLock would throw for a lock this JVM holds.
            if( semaphore.holder != null )
            {
                return semaphore.holder;
            }
            try
            {
                // Getting the lock means nobody holds the claim. It is given back at once, so this
                // probe takes nothing.
                final FileLock probe = semaphore.channel.tryLock();
                if( probe != null )
                {
                    probe.release();
                    return "";
                }
                // Another process holds the lock, and its name is in the file.
                return semaphore.read();
            }
            catch( final IOException e )
            {
                return null;
            }
        }
    }

    private static final class Semaphore
    {
        private final FileChannel channel;
        private String holder = null;

        private Semaphore( FileChannel channel )
        {
            this.channel = channel;
        }

        private void write( String applName ) throws IOException
        {
            // Truncating first keeps a shorter name from leaving bytes of a longer one behind.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(applName.getBytes(StandardCharsets.UTF_8)), 0);
            channel.force(false);
        }

        private String read() throws IOException
        {
            // The buffer is sized to the whole file. position after the read tells how many bytes
            // were decoded.
            final ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
            channel.read(buffer, 0);
            return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
        }
    }
}
