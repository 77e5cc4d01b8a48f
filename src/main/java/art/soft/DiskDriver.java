/*
 * Treats one read-write file as an insertable disk: insert opens it after closing any previous
 * one, read and write seek to an absolute byte offset before transferring, and close releases it.
 */
package art.soft;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskDriver {

	/**
	 * Every access method throws this one shared instance while no file is inserted.
	 */
	private static final IOException DISK_NOT_FOUND = new IOException();

	private RandomAccessFile disk = null;

	public boolean isInsert( ) { return disk != null; }

	public void insert( File file ) throws IOException {
		close( );
		disk = new RandomAccessFile( file, "rw" );
	}

	public int read( byte[] buf, int offs, int filePos, int count ) throws IOException {
		if( disk == null ) throw DISK_NOT_FOUND;
		disk.seek( filePos );
		// May return fewer than count bytes, or -1 at end of file.
		return disk.read( buf, offs, count );
	}

    public int write( byte[] buf, int offs, int filePos, int count ) throws IOException {
		if( disk == null ) throw DISK_NOT_FOUND;
		disk.seek( filePos );
		disk.write( buf, offs, count );
		return count;
    }

	public int getSize( ) throws IOException {
		if( disk == null ) throw DISK_NOT_FOUND;
		return (int)disk.length( );
    }

	public void close( ) throws IOException {
		if( disk != null ) {
			disk.close( );
			disk = null;
        }
    }
}
