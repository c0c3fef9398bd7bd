package MiteTro;

import javax.microedition.rms.RecordStore;

// Conectar con la base de datos del juego
public class SaveStore {
  // Almacén de registros abierto
  RecordStore recordStore;
  
  /**
   * Abrir un registro de la base de datos
   * 
   * @param storeName Nombre del registro a acceder
   */
  public boolean open (String storeName) {
    // The store is created if it does not exist; any failure is reported as false.
    try {
      recordStore =
        RecordStore.openRecordStore (storeName, true);
      return true;
    }     
    catch (Exception e) {
      return false;
    }    
  }
  
  /**
   * Obtener el número de registros
   * 
   */
  public int getRecordCount() {
    // -1 means the count could not be read.
    int recordCount = -1;
    // Also -1 when open() has never succeeded, because the call on the null store throws inside
    // the try.
    try { recordCount = recordStore.getNumRecords(); }
    catch (Exception e) { }
    return recordCount;
  }
  
  /**
   * Agregar un nuevo registro a la base de datos
   * 
   * @param storeName Nombre de la base de datos
   * @param record Contenido del registro
   */
  public void addRecord (String storeName, String record) {
    // The record goes to whichever store open() last set; any failure, including a store never
    // opened, is swallowed and nothing is added.
    byte b[] = record.getBytes();
    try {
      recordStore.addRecord (b, 0, b.length);
    }
    catch (Exception e) {
    }    
  }
  
  /**
   * Leer el último registro de la base de datos
   * 
   * @param count Número de registros
   */
  public String readRecord (int count) {
    String  rec = "";
    byte  b[];
    int recordID;
    try {
      // Assumes the newest record has the highest ID, one below getNextRecordID(). The result is
      // an empty string on any failure.
      recordID = recordStore.getNextRecordID()-1;
      // If that record was deleted, getRecord throws and the empty string is returned.
      b = recordStore.getRecord (recordID);
      // Each byte is turned straight into a char, so only single-byte text reads back unchanged.
      for (int m = 0; m < b.length; m++)
	rec = rec+(char)b[m];          
      return rec;
    }
    catch (Exception e) {
      
    }
    return rec;
  }
  
}
