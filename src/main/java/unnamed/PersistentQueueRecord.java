package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Queue entry kept in memory or in the "queue" record store, where each record starts with a
 * 4-byte big-endian id used to find and order it.
 */
public class PersistentQueueRecord implements RecordComparator, RecordFilter {
	private static final Object LOCK = new Object();
	private static final String QUEUE_STORE_NAME = "queue";
	/**
	 * Ids start at the lowest int so persisted records sort in creation order.
	 */
	private static int nextRecordId = Integer.MIN_VALUE;
	private int recordId;
	private boolean persisted;
	private byte[] data;


	/**
	 * Adds a new record to the queue.
	 * 
	 * @param data The data
	 * @param persist If true, the data is written to persistent storage
	 */
	public PersistentQueueRecord( byte[] data, boolean persist ) throws RecordStoreException {

		// get the record id, and increment the id for next time
		recordId = nextRecordId++;

		persisted = persist;
		if ( persist ) {

			// Create a byte array containing the record ID and the data
			byte[] record;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( baos );
				dos.writeInt( recordId );
				dos.write( data );
				record = baos.toByteArray();
			}
			catch ( IOException e ) {
				throw new RuntimeException( "Problem using DataOutputStream chained to a ByteArrayOutputStream in com.hotxt.hmp.connection.Record.<init>" );
			}

			// Write the record to persistent storage
			RecordStore rs = null;
			synchronized ( LOCK ) {
				// synchronize across all code related to the record store
				try {
					rs = RecordStore.openRecordStore( QUEUE_STORE_NAME, true );
					rs.addRecord( record, 0, record.length );
				}
				finally {
					if ( rs != null ) {
						rs.closeRecordStore();
					}
				}
			}
		}
		else {
			this.data = data;
		}
	}


	/**
	 * Used internally.
	 */
	private PersistentQueueRecord( int recordId ) {
		// Loading records moves the id counter past the highest id seen so new records do not
		// reuse one.
		if ( recordId >= nextRecordId ) {
			nextRecordId = recordId + 1;
		}
		this.recordId = recordId;
		persisted = true;
	}


	/**
	 * Load all stored queue records.
	 */
	public static Vector loadAll() throws RecordStoreException {
		RecordStore rs = null;
		RecordEnumeration re = null;
		Vector result = new Vector();
		try {
			rs = RecordStore.openRecordStore( QUEUE_STORE_NAME, true );
			// An empty store is returned early, before any records are read.
			if ( rs.getNumRecords() == 0 ) {
				return result;
			}
			// This instance only serves as the comparator ordering records by id.
			re = rs.enumerateRecords( null ,
			new PersistentQueueRecord( Integer.MIN_VALUE ), false );
			while ( re.hasNextElement() ) {
				result.addElement( new PersistentQueueRecord( readIntAt( re.nextRecord(), 0 ) ) );
			}
			return result;
		}
		finally {
			if ( re != null ) {
				re.destroy();
			}
			if ( rs != null ) {
				rs.closeRecordStore();
			}
		}
	}


	/**
	 * Delete the entire queue
	 */
	public static void deleteStore() throws RecordStoreException {
		synchronized ( LOCK ) {
			RecordStore.deleteRecordStore( QUEUE_STORE_NAME );
		}
	}


	/**
	 * Get the data
	 */
	public byte[] getData() throws RecordStoreException {
		if ( persisted ) {
			RecordStore rs = null;
			RecordEnumeration re = null;
			synchronized ( LOCK ) {
				// synchronize across all code related to the record store
				try {
					rs = RecordStore.openRecordStore( QUEUE_STORE_NAME, true );
					// This record acts as the filter, matching only the stored record with its own
					// id.
					re = rs.enumerateRecords( this, null, false );
					byte[] record = re.nextRecord();
					// Removes the 4-byte id prefix, leaving the data as given.
					byte[] result = new byte[ record.length - 4 ]; // skip the 4-byte record ID prefix
					System.arraycopy( record, 4, result, 0, result.length );
					return result;
				}
				finally {
					if ( re != null ) {
						re.destroy();
					}
					if ( rs != null ) {
						rs.closeRecordStore();
					}
				}
			}
		}
		else {
			return data;
		}
	}


	/**
	 * Remove the record
	 */
	public void remove() throws RecordStoreException {
		if ( persisted ) {
			RecordStore rs = null;
			RecordEnumeration re = null;
			synchronized ( LOCK ) {
				// synchronize across all code related to the record store
				try {
					rs = RecordStore.openRecordStore( QUEUE_STORE_NAME, true );
					re = rs.enumerateRecords( this, null, false );
					// Deletes by the store's own record id found through the id filter.
					rs.deleteRecord( re.nextRecordId() );
				}
				finally {
					if ( re != null ) {
						re.destroy();
					}
					if ( rs != null ) {
						rs.closeRecordStore();
					}
				}
			}
		}
	}


	/**
	 * Method required by RecordComparator
	 */
	public int compare( byte[] rec1, byte[] rec2 ) {
		int id1 = readIntAt( rec1, 0 );
		int id2 = readIntAt( rec2, 0 );
		if ( id1 < id2 ) {
			return RecordComparator.PRECEDES;
		}
		else if ( id1 > id2 ) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.EQUIVALENT;
	}


	/**
	 * Method required by RecordFilter
	 */
	public boolean matches( byte[] candidate ) {
		int candidateId = readIntAt( candidate, 0 );
		return candidateId == recordId;
	}


	/**
	 * Read an Integer value from a byte array at the specified position
	 */
	private static final int readIntAt( byte[] data, int pos ) {
		// Reads four bytes big-endian, matching DataOutputStream.writeInt.
		return ( ( data[ pos + 0 ] & 0xFF ) << 24 ) | ( ( data[ pos + 1 ] & 0xFF ) << 16 ) | ( ( data[ pos + 2 ] & 0xFF ) << 8 ) | ( data[ pos + 3 ] & 0xFF );
	}
}
