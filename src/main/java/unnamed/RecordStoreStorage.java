package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saves and loads a single record in a named record store.
 */
public class RecordStoreStorage {

	
	/**
	 * Name of the record store; the contents always live in record 1.
	 */
	String storeName;
	
	public RecordStoreStorage(){
		storeName = "data";
	}
	
	public RecordStoreStorage(String name ){
		storeName = name;
	}
	
	/**
	 * Locks up the method while it is saving.
	 */
	public synchronized boolean save(byte[] contents){
		
		RecordStore recordStore = null;
		
		try {
			try {
				// Overwrites record 1 when the store exists; a missing store falls through to be
				// created.
				recordStore = RecordStore.openRecordStore(storeName, false);
				recordStore.setRecord(1,contents,0,contents.length);
				return true;
			} catch (RecordStoreNotFoundException e){
				
			}
			catch (RecordStoreException notFoundIn4) {
				if(recordStore != null ){
					try{
				 recordStore.closeRecordStore();
					} catch(Throwable t){
						Log.log("*** rsclose " + t.getClass());
					}
				}
				
				recordStore = null;
				
				try
				{
					RecordStore.deleteRecordStore(storeName);}
					catch(Exception e){}
				
			}
			
			try {
				// In a new store the first added record gets ID 1, which load reads back; a store that
				// could not be deleted gives another ID, which load never reads, so the save failed.
				recordStore = RecordStore.openRecordStore(storeName, true);
				if (recordStore.addRecord(contents,0,contents.length) != 1) return false;
			} catch (Throwable t) {
				Log.log(t.getClass().getName());
				return false;
			}
		}
	
	finally {
			if(recordStore != null){
				try{
					recordStore.closeRecordStore();
					
				} catch(Exception e){}
			}
		}
		
		return true;
		
		
	}
	/**
	 * Returns null when the store or record is missing or cannot be read.
	 */
	public byte[] load(){
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
			byte[] data = recordStore.getRecord(1);
			
			recordStore.closeRecordStore();
			return data;
		}
		catch (Exception ignore) {
			return null;
		}
	}

}
