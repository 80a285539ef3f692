/*
 * Handles a file opened from another app through the intent's data Uri: it picks a path from the
 * display name's extension and then merges, stores or deletes files in a jamalert folder on
 * external storage. For jamalert, ziconfig and json files, onCreate loads the chosen target JSON
 * into embeddedData. importFile then parses the incoming JSON and hands each product to
 * injectDevice, which edits embeddedData in place and updates dataChanged and the counters.
 * onCreate writes embeddedData back only when dataChanged is set. Ota and hex files, and the one
 * accepted zdat name, go through saveFile and copyUriToFile instead, and the static appContext
 * must be set by onCreate before any helper that reaches the content resolver runs.
 */
package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenExtensionFile_jamalert_ota extends Activity{
	
    /**
     * Set by onCreate; importFile, queryColumn and copyUriToFile read the content resolver through
     * it, so none of them may run before onCreate has stored it.
     */
    public static Context appContext;
    
    /* non temporary dirs where we put ota or hex ZWAVE upgrades 
     * and the internal user files of ZWAVE devices definitions 
     */
    
    String baseDirPath; 
    /**
     * Built by onCreate as baseDirPath plus zwavedefs/ and ending in a separator, so target file
     * names are simply appended to it.
     */
    String zwaveDefsDir;
    /**
     * Destination of ota and hex files passed to saveFile; it also ends in a separator.
     */
    String zwaveUpgradesDir; 
    
    /* the merged json object that contains a key-value data catalog relative to ZWAVE devices manufacturers and devices definition */
    
    JSONObject embeddedData = null;
    
    

    /*
     * Symbolic constants for primitives file importation result (each file could contain more than one device profile)
     */
    
    int UPDATE_NOT_USEFUL = 5;
    /**
     * Codes returned by injectDevice and tested by importFile. MANUFACTURER_ADDED makes it skip
     * the rest of that manufacturer's products, IMPORT_STOPPED ends the whole scan, and
     * RESULT_NONE also serves inside injectDevice as the marker that nothing has matched yet.
     */
    int UPDATE_APPLIED = 4;
    int DEVICE_ADDED = 3;
    int MANUFACTURER_ADDED =  2;
    int IMPORT_STOPPED = 1;
    int RESULT_NONE = 0;
    
    /**
     * Set by injectDevice whenever embeddedData is modified or replaced; onCreate rewrites the
     * target file only when it is true.
     */
    boolean dataChanged = false;
    boolean busy = false;

    
    /*
     * counters for log purposes when analyzing a possible json internal file each time a new one is received 
     */
    
    int  newManufacturers = 0;
    /**
     * Incremented by injectDevice, one per handled incoming product or manufacturer, and shown by
     * onCreate as the import summary.
     */
    int newDevices = 0;
    int updatedDevices = 0;
    int unchangedDevices = 0;
    /**
     * Non-zero once injectDevice has replaced embeddedData with the incoming table; onCreate then
     * reports a newly loaded file instead of the per-device counts.
     */
    int abortedImports = 0;
    
    /* path of the file currently saved or deleted */

    String savedFilePath= null;
    
    
    /*
     * Embedded file names
     */
    


    String userPatchesFile = "user_patches.json";
    
    /**
     * Alternative merge targets chosen in onCreate from TO_EXTRA, TO_MAIN or TO_GENUINE markers in
     * the received name; without a marker userPatchesFile is used.
     */
    String extraPatchesFile = "manufacturer_specific.extra.json";

    String mainPatchesFile = "manufacturer_specific.json";
    
    String genuinePatchesFile = "genuine_patches.json";
    
    
    
    
	/*
	 * Stream reading utility function
	 */
	
	private static String readStream(InputStream is) throws Exception {
        // Reads line by line and re-appends \n after each line, so CR LF endings come out as \n
        // and a non-empty result always ends with a newline.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        for (String line = rd.readLine(); line != null; line = rd.readLine()) {
            sb.append(line).append("\n");
        }
        rd.close();
        return sb.toString();
	}
    
    

	/*
	 * Merges one incoming device entry (and its manufacturer) into the embedded data
	 */
    
    private int injectDevice(JSONObject incomingTable, JSONObject manufacturer ,JSONObject device, String deviceName, String manufacturerId, String deviceType, String deviceId){
    	
    	// RESULT_NONE here means that no stored product matched and nothing was added yet. The
    	// code after the manufacturer loop relies on it to conclude that the manufacturer itself
    	// is missing.
    	int importResult = RESULT_NONE;
    	
		try {
			Log.d("Jamalert", "try_to_inject_this_device: " + deviceName + " : " + device.toString(3) );
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		
		
		// --------------------------- check the manufacturer ----------------------------
		
		try {
			// The manufacturer list may sit under a ManufacturerSpecificData object or directly at
			// the top level, and the same parent is used when a manufacturer is appended below.
			// getJSONArray throws when the list is absent, for example in the empty object created
			// for a new target file, and that exception goes to the final catch.
			JSONObject manufacturerData = embeddedData.optJSONObject("ManufacturerSpecificData");
			JSONArray jsonArray = null;
			if (manufacturerData == null) {
				jsonArray = embeddedData.getJSONArray("Manufacturer");
			}
			else {
				jsonArray = manufacturerData.getJSONArray("Manufacturer");
			}

			if (jsonArray == null) {
                 showMessage("Unknown structure of embedded file user_patches.json.");
                 finish();
                 return RESULT_NONE;
			}
				
			
			
			int  size = jsonArray.length();
			
			// ------------------------- looking for the right manufacturer entry -------------------------

			
			
			for (int i = 0; i < size ; i++) { 
				
				// check if embedded table contains the manufacturer entry
			
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				String id = jsonObject.getString("_id");
				
				// Ids are compared as hex numbers, so 0086 and 86 both give 134 and match, and so
				// do 010f and 010F.
				if (hexToInt(id) !=  hexToInt(manufacturerId)) {
					continue;
				}
				
				// -------------------------------- manufacturer found --------------------------------------
				
				String manufacturerName = jsonObject.getString("_name");
				
				Log.d("Jamalert","manufacturer " + manufacturerName +"  found in database");	
				
				JSONArray productsArray = null;
				boolean singleton = false;
				int productCount = 0;
				
				try {
				 // getJSONArray throws when Product holds a single object or is absent, and both
				 // cases are treated as a one-product singleton.
				 productsArray = jsonObject.getJSONArray("Product");

				 productCount = productsArray.length();
				 
				} catch (JSONException e) {
					singleton = true;
					productCount = 1;
					Log.d("Jamalert","SINGLETON ! error no ARRAY of product for id= " + id + " name " + manufacturerName);
				}	
				
				// ---------------------------------- look for similar device id entry for this manufacturer -----------------------------------
				
				Log.d("Jamalert","scan on already embedded" + productCount + " devices(s) of  " + manufacturerName); 
				
				for (int j = 0; j< productCount ; j++) { 
					
					// zone containing dictionnary product Parameters
					
					if (singleton) {
						
						// no array , singleton: convert it to an array of one product
						
						try {
							// On the single pass, the lone Product object is replaced inside
							// embeddedData by a one-element array, so the lookup and the
							// accumulate below see an array. If Product is absent, getJSONObject
							// throws and the loop ends with importResult still RESULT_NONE, so the
							// device is then added as a new product.
							JSONObject singleProduct = jsonObject.getJSONObject("Product");
							
							if (singleProduct != null) {
								jsonObject.remove("Product");
								
								productsArray =  new JSONArray();
								productsArray.put(singleProduct);
								jsonObject.put("Product", productsArray);
							}
							
						} catch (JSONException e) {
							Log.d("Jamalert",">>try to inject no existing device of  " + manufacturerName);
							Log.d("Jamalert"," error:" + e);
							break;
						}
						
						
				    }
					
				    JSONObject product = null;
					
					try {
					  product = productsArray.getJSONObject(j);
					}
					catch (JSONException e) {
						Log.d("Jamalert"," No device for " + manufacturerName);
						Log.d("Jamalert"," error:" + e);					
					}
					
					if (product == null) { continue;}
					
				    // A stored product lacking _type or _id throws here, and the exception reaches
				    // the final catch and its replacement path.
				    String productType = product.getString("_type");
					String deviceId2= product.getString("_id");
					
					// A product matches only when both _type and _id are equal as hex numbers: a
					// stored 0003/0010 and an incoming 3/10 give 3 and 16 on both sides.
					if (hexToInt(productType) !=  hexToInt(deviceType)) {
						// not same device type
						continue;
					}
						
					// -------------------------------------------------------------------------------------------------------------------
					
					if (hexToInt(deviceId2) == hexToInt(deviceId) ) {
							 
						// compare to check if update is needed
						 
						String deviceName2 = "";
						
						try {
							deviceName2= product.getString("_name");
						}
						catch (JSONException e1) {
							
						}
						
						Log.d("Jamalert","device " + deviceName2 +"  found in database");
													 
						
						// A missing _ziconfig on either side counts as an empty string, so two
						// entries that both lack it compare equal.
						String deviceConfig2 = "";
						
						try {
							deviceConfig2= product.getString("_ziconfig");
						}
						catch (JSONException e1) {
							
						}
						
						
						String deviceConfigNew = "";
						
						try {
							deviceConfigNew= device.getString("_ziconfig");
						}
						catch (JSONException e1) {
							
						}						

						 Log.d("Jamalert","device id= " + deviceId2 +" name= " + deviceName2 + " deviceconfig= " + deviceConfig2);
						 boolean update = false;
						 // Only _name and _ziconfig are compared and copied, and other stored
						 // fields are kept. The incoming _name is required: if it is absent,
						 // getString throws into the final catch.
						 if (  !  deviceName2.equals(device.getString("_name")) ) {
							 Log.d("Jamalert","Update _name");
							 product.put("_name", device.getString("_name"));
							 update = true;
						 }						
						 
						 if (  !  deviceConfig2.equals(deviceConfigNew) ) {
						     Log.d("Jamalert","Update _ziconfig");
						     product.put("_ziconfig", deviceConfigNew);
						     update = true;
						 }

						
						 if (update) {							

						   Log.d("Jamalert","device update");
							 
						   importResult =  UPDATE_APPLIED;
				           updatedDevices++;
				           dataChanged = true;
						 }
						 else {
						   unchangedDevices++;
						   Log.d("Jamalert","device update not useful");
						   importResult =  UPDATE_NOT_USEFUL;
						 }
						 
						 
						 // Stops at the first matching product, so later duplicates in the stored
						 // array are not examined.
						 break;
					} 
						
				}
				
				// No product of this manufacturer matched, so the incoming device is appended to
				// its Product key. JSONObject.accumulate appends to an existing array, turns an
				// existing single value into an array, or sets the key when it is absent.
				if (importResult == RESULT_NONE) {
		               
					// not found => inject new device entry
					
					Log.d("Jamalert", "device not found in database");
					
					Log.d("Jamalert", "Put Product");
					
					jsonObject.accumulate("Product", device);
					
					if (importResult != UPDATE_NOT_USEFUL) {
						dataChanged = true;
					}
					
					importResult =  DEVICE_ADDED;
			        newDevices++;
			        // Leaving the manufacturer loop here means that only the first stored
			        // manufacturer with this id receives the new device.
			        break;
				}
			}
			
	
			
			
			// No stored manufacturer has this id, so the whole incoming manufacturer object is
			// appended with all of its products. This is why importFile skips that manufacturer's
			// remaining products after MANUFACTURER_ADDED.
			if (importResult == RESULT_NONE) {
	             
				  // not found => create new manufacturer entry  
				  
				  Log.d("Jamalert", "Manufacturer not found in database");
				  Log.d("Jamalert", "Put Manufacturer");
				  
				  if (manufacturerData != null) {
				     manufacturerData.accumulate("Manufacturer", manufacturer);
				  }
				  else {
					 embeddedData.accumulate("Manufacturer", manufacturer);
					 
				  }
				  
				  
				  dataChanged = true; 
				  importResult = MANUFACTURER_ADDED;
				  
			      newManufacturers++; 
			}
			
			
		} catch (JSONException e) {
			// the incoming table replaces the embedded data
			embeddedData = incomingTable;
			// Any JSONException raised during the scan lands here. This includes the missing
			// Manufacturer array of a freshly created empty embeddedData: when the target file did
			// not exist, the first incoming device makes the whole incoming file the new content,
			// and IMPORT_STOPPED ends importFile's loops.
			dataChanged = true;
			abortedImports++;
			return IMPORT_STOPPED;
		}
		

		
		Log.d("Jamalert","---------------------- END OF SCAN PHASE ----------------------------");
		
		return importResult;
    	
    }
    
    

	
	/**
	 * Only content Uris are read, and any other scheme returns without importing. The stream is
	 * read into text, parsed as one JSON object, and its products are passed to injectDevice in
	 * file order until a stop code comes back. An IOException is rethrown as
	 * IllegalStateException, which onCreate catches.
	 */
	private void importFile(Uri u) {
		
		boolean isContentUri = ContentResolver.SCHEME_CONTENT.equals(u.getScheme());

		if (isContentUri) {
			try {
				
				InputStream in = appContext.getContentResolver().openInputStream(u);
				
				if (in != null) {
					StringBuffer stream = new StringBuffer();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					if(in != null) {
						String data = null;
						while((data = reader.readLine()) != null){
							stream.append(data + "\n");
						}
					}

					in.close();
					
					try {
						
						// check and load json structure
						
						JSONObject incomingTable = new JSONObject(stream.toString());
						
// ----------------------------------------------------- looking for incoming table entry ----------------------------------------------------						
					
						JSONObject manufacturerData = incomingTable.optJSONObject("ManufacturerSpecificData");
						// The same two layouts are accepted as in injectDevice; a missing
						// Manufacturer key throws and is reported by the JSONException handler.
						JSONArray jsonArray = null;
						if (manufacturerData == null) {
							jsonArray = incomingTable.getJSONArray("Manufacturer");
						}
						else {
							jsonArray = manufacturerData.getJSONArray("Manufacturer");
						}

						if (jsonArray != null) {
							
							
							// scan on incoming file
							
					           int  size = jsonArray.length();
					           
					        	Log.d("Jamalert","---------------------- SCAN PHASE ----------------------------");
					        	
					        	int importResult = RESULT_NONE;
					           
							// ---------------------------- parse manufacturers sub entity ----------------------------
					           
					           for (int i = 0; i < size ; i++) { 
					        	
					            JSONObject jsonObject = jsonArray.getJSONObject(i);
					        	
							    String id = jsonObject.getString("_id");
							    String name = jsonObject.getString("_name");
							
							    boolean singleton = false;
							    int productCount = 0;
							    JSONArray productsArray = null;
							    
							    // ---------------------------- parse products sub entity ----------------------------
							   
							    
							    try {
							      // A Product that is a single object or is absent makes the
							      // manufacturer a singleton. When it is absent, the lookup below
							      // also fails, so no device is injected for it.
							      productsArray = jsonObject.getJSONArray("Product");
								  productCount = productsArray.length();								 
								} catch (JSONException e) {
									singleton = true;
									productCount = 1;		
									
									Log.d("Jamalert","SINGLETON ! error not table of product for id= " + id + " name " + name);
									Log.d("Jamalert"," error: " + e);
									
								}	
							   
					     	   Log.d("Jamalert","Importation on " + productCount +" devices(s) by " + name); 
					     	   
							   for (int j = 0; j< productCount ; j++) { 
								 JSONObject object = null;
								 
								 // ---------------------------------------------------------------------------------
					     	   
								 if (singleton) {
					        	 
									try {
										object = jsonObject.getJSONObject("Product");
									}
									catch (JSONException e) {
										Log.d("Jamalert","!!no product for " + name);
										Log.d("Jamalert"," error: " + e);
									}
									
					           }
								 else {
									 
									try {
										object = productsArray.getJSONObject(j);
									}
									catch (JSONException e) {
										Log.d("Jamalert"," syntax error manufacturer " + name);
										Log.d("Jamalert"," error: " + e);							
									}
									 
								 }  
					        	 
								 if (object == null) { continue;}
								
							
								 // zone containing dictionnary product Parameters
					
									String deviceType = object.getString("_type");					
									// _type, _id and _name are required on each incoming product,
									// and a missing one throws and stops the whole import. Devices
									// merged before that point stay in embeddedData, and onCreate
									// still saves them when dataChanged is set.
									String deviceId= object.getString("_id");
									String deviceName = object.getString("_name");
									
									String strConfig = "";
									try { 
								       strConfig = object.getString("_ziconfig");
									}
									catch (JSONException e) {
										
									}
									
									Log.d("Jamalert","device id= " + deviceId +" name= " + deviceName + " deviceconfig= " + strConfig);
									
									// -------------------------- injecting the device (new product entry) --------------------------
									
									  importResult = injectDevice(incomingTable, jsonObject, object, deviceName, id, deviceType, deviceId);
							  
							  
									  // check if we stop the import process
									  
									  if ((importResult == MANUFACTURER_ADDED) || (importResult == IMPORT_STOPPED)) {
										  // MANUFACTURER_ADDED ends only this product loop,
										  // because the appended manufacturer already carries its
										  // remaining products. IMPORT_STOPPED also ends the
										  // manufacturer loop below, because embeddedData is now
										  // the incoming table.
										  break;
									  }
									  
								} // loop for products parsing
							  
								
							    // check if we stop the import process
						         
								if (importResult == IMPORT_STOPPED) {
									break;
							    }
						   
					      }  // loop for manufacturers parsing
					           
					           Log.d("Jamalert","---------------------- END OF SCAN PHASE ----------------------------");
							            
						}
						
						else {  
							
							showMessage("json syntax error (Manufacturer tag?) of .jamalert file body !\nSorry, importation is canceled.");
					    }
						
					}
					
					catch (JSONException e) {
						    showMessage("Error in .jamalert file !\nSorry, importation is canceled.");
						    e.printStackTrace();							
					}
					
				}
			} catch (IOException e) {    
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
			
		}

	}
	
//--------------------------------------- stream copy utility function -------------------------------------------------------	

	private static boolean pipeStream(InputStream inputStream,	OutputStream outputStream) {
		try {
			// Copies in 1 KB chunks until read returns -1, then flushes and closes both streams.
			// Any exception is logged and turned into false, and copyUriToFile then deletes the
			// partial output.
			byte[] bytes = new byte[1024];
			for (int count = inputStream.read(bytes); count != -1; count = inputStream
					.read(bytes)) {
				outputStream.write(bytes, 0, count);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			return true;
		} catch (Exception e) {
			Log.e("Jamalert", e.toString());
			return false;
		}
	}
//--------------------------------------- show message utility function -------------------------------------------------------	
    private void showMessage(String msg) {
        // Callable from any thread: the text is posted to the UI thread as a ShowToastTask built
        // with this activity.
        runOnUiThread(new ShowToastTask(OpenExtensionFile_jamalert_ota.this, msg));
        
    }
    
//--------------------------------------- write received file to its destination directory (or delete it) -------------------------------------------------------	
    private void saveFile(String dirPath,String f_name, Uri fileUri) {
        // The path is recomputed once the _DELETE_ marker is stripped. For example, _DELETE_fw.ota
        // sent to the upgrades folder deletes zwaveupgrades/fw.ota, and nothing is written.
        savedFilePath = dirPath+f_name;
        Log.d("Jamalert", "Saving file to :"+savedFilePath);
        boolean fileGot = false; 
        
        // check if we remove the file right now
        
        if (f_name != null) {
          if (f_name.contains("_DELETE_")) {	
           f_name = f_name.replace("_DELETE_", "");
           
           savedFilePath = dirPath + f_name;
           
           File fl = new File(savedFilePath);
            // The containment check uses the stripped name, so a name that resolves outside
            // dirPath is rejected without touching the disk.
            if (!isInsideDir(dirPath, savedFilePath)) {
            	showMessage("Jamalert:" + f_name + " is not recognized and rejected !");
            }
            else if (fl.exists() ) {
            	
          		if ( (Boolean.valueOf(fl.delete()))) {
          		 	showMessage("Jamalert:" + f_name + " has been deleted !");
          		 } else {
          		 	showMessage("Jamalert:Error during " + f_name + " deletion  !");
          		}   
          	}
            else {
          		showMessage("Jamalert:" + f_name +" not found !");
          	}
            
            // A delete request ends the activity here and no copy is attempted.
            finish();
            
            return;
            
          }
        
        }
        
        
        if (fileUri != null) {

	        // Clears the data Uri on the activity's intent once it has been captured; the copy
	        // uses the local fileUri.
	        getIntent().setData(null);
	        // A name that resolves outside dirPath is not copied, so fileGot stays false and the
	        // not-done message is shown.
	        if (isInsideDir(dirPath, savedFilePath)) {
	            fileGot = copyUriToFile (fileUri,savedFilePath);
	        }
	        
        }
        
        
// ------------------------------------------------------ Feedback logs display ---------------------------------------------------

        
        
        String traceMsg;


		if (fileGot) {
			traceMsg = "saving  file " + f_name + " done";
		} else {
			traceMsg = "saving  file " + f_name + " not done";
		}
        
                       
        showMessage(traceMsg);      
    }

    
//--------------------------------------- check that a file path stays inside its directory -------------------------------------------------------	
     private static boolean isInsideDir(String dirPath, String filePath) {
         try {
             // Canonicalizing resolves .. and symbolic links and drops a trailing separator.
             // Appending File.separator to the base therefore rejects the folder itself and
             // sibling names such as zwaveupgrades2, so only entries below dirPath pass. An
             // IOException counts as outside.
             String base = new File(dirPath).getCanonicalPath();
             String target = new File(filePath).getCanonicalPath();
             return target.startsWith(base + File.separator);
         } catch (IOException e) {
             return false;
         }
     }

//--------------------------------------- writing content to file destination -------------------------------------------------------	
     private static boolean copyUriToFile(Uri uri, String destinationPath) {

	        boolean success = true;

	        File f = new File(destinationPath);
	       
	        // Content Uris are copied through the content resolver, and a null stream returns
	        // false before any file is created.
	        if ("content".equals(uri.getScheme())) {
	            try {
	                InputStream inputStream = appContext.getContentResolver().openInputStream(uri);
	                if (inputStream == null) {                   
	                	return false;
	                }
	                try {
						// FileOutputStream creates or truncates the destination, and it throws
						// FileNotFoundException when the folder is missing or not writable.
						success = pipeStream(inputStream, new FileOutputStream(f));
					} catch (FileNotFoundException e) {
						 if (f.exists()) {
			                  f.delete();
			            }
					    e.printStackTrace();
					    return false;
					}

	            } catch (IOException ex) {
	                ex.printStackTrace();
	                return false;
	            }
	        }

	        // A failed pipe can leave a partial file, which is deleted here.
	        if (success) {
	            return true;
	        } else {
	           f.delete();
	           return false;
	        }
	    }
     
     
     protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

//--------------------------------------- transform hex string to int -------------------------------------------------------	     
     
    private static int hexToInt (String hex){
        int value = 0;
        try {
            // Parses without a 0x prefix and in either letter case. A null, prefixed or
            // out-of-int-range string is logged and gives 0, so such ids compare equal to one
            // another in injectDevice.
            value = Integer.parseInt( hex, 16);
        } 
        catch(NumberFormatException e )
        {
        	Log.e("Jamalert", "error hexStringToInt (" + hex + ")");
        }
        return value;
     }
    
//--------------------------------------- query one column of the received uri (e.g. its display name) -------------------------------------------------------	    
    private static String queryColumn(Uri fileUri, String column) {
    	
    	String pathName = "";
			
		// Asks the content resolver for one column of the Uri's first row. A failure while reading
		// the column keeps the empty default, and onCreate treats that as a cue to try another
		// column.
		Cursor cursor = appContext.getContentResolver().query(fileUri, new String[]{ column }, null, null, null);
		cursor.moveToFirst();	
		try {
          int columnIndex = cursor.getColumnIndexOrThrow(column);
		  pathName = cursor.getString(columnIndex);
		} catch (Exception e) {}
		cursor.close();

		return pathName;
    }
    
    
    /*
     * This function get the file content into a string
     */
    
	private static String readFileText( String sourcePath) {
		
        // Returns null when the file is missing or unreadable, and onCreate treats null as a
        // target that does not exist yet.
        File fl = new File(sourcePath);
        String file_str = null;
       
            try {

            	FileInputStream in = new FileInputStream(fl);

            	file_str = readStream(in);

                in.close();

            } catch (FileNotFoundException fe) {
       	
                Log.d("Jamalert", "File NOT Found" + sourcePath);	

            } catch (Exception ex) {
      	
                ex.printStackTrace();
                
            }
            
            return file_str;
	}
	
//---------------------------------------------------------- MAIN ENTRY POINT FOR OTA FILE OPENING --------------------------------------------------------------	
	// accept jamalert, ziconfig, json, ota, hex and zdat files (the last only for zodiaconfigzwave.zdat)
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
           // All work runs synchronously during creation, and every path ends by finishing the
           // activity, so it acts as a one-shot handler for one opened file.
           super.onCreate(savedInstanceState);
           
           appContext = getApplicationContext();
           
           Log.d("Jamalert ", "---OpenExtensionFile jamalert/ota/hex!");
          	
           // set directories
           
           String sdcard = Environment.getExternalStorageDirectory().getPath();
           
           // The folders are built under the external storage root with trailing separators so
           // file names can be appended directly; they are not created here.
           baseDirPath = sdcard + "/data/data/jamalert/";
           zwaveDefsDir = baseDirPath + "zwavedefs/";
           zwaveUpgradesDir = baseDirPath + "zwaveupgrades/";

	       // processing opening of external file 
	        
	        Log.d("Jamalert", "---------------------- READ  EMBEDDED DESTINATION USER FILE IN PLACE ----------------------------");

	        Intent intent = getIntent();
	    	
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        // retrieve permissions for uri acess
	    	
	    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	
	    	// The opened file arrives only as this data Uri, and its name and extension come from
	    	// the provider's display name, not from the Uri path.
	    	Uri fileUri = intent.getData();  // returns the URI held by the intent.
	    	
	        // read the file name , extract the extension
	        
	        String displayName = "";
	        
	        if (displayName.isEmpty()) {		       
	        	// OpenableColumns is tried first, then the MediaStore display name column.
	        	displayName = queryColumn(fileUri, OpenableColumns.DISPLAY_NAME);			
	        }
	        if (displayName.isEmpty()) {
	        	displayName = queryColumn(fileUri, MediaStore.MediaColumns.DISPLAY_NAME);				        
	        }
	        
	        if (displayName.isEmpty()) {
	        	displayName = queryColumn(fileUri, MediaStore.MediaColumns.DISPLAY_NAME);			        
	        }
	               
	        String extension = null;
	     
	        // An extension is taken after the last dot only when the name has at least five
	        // characters. For example, fw.ota gives ota, while a.ot or a name with no dot gives
	        // none and the activity finishes.
	        if ( (displayName!=null) && displayName.contains(".") && displayName.length()>=5) {
	        	 extension = displayName.substring(displayName.lastIndexOf(".")+1, displayName.length());
	        }
	        
	        String fileName = new String(displayName);
	        
	        if (extension == null) {
	        	showMessage("Jamalert:extension file cannot be retrieved !");
	        	finish();
	        }
	          
	        else {
	        	
	        	Log.d("Jamalert","File name of attachement :" + fileName + "   extension="+extension);
	        
			
				if ( (extension.equals("jamalert")) || (extension.equals("ziconfig")) || (extension.equals("json")) ) {
	 	     	
					String file_name = userPatchesFile;
	        
					if (fileName != null) {
	        	    
						// When several markers are present the last check wins, so TO_MAIN beats
						// TO_GENUINE, which beats TO_EXTRA; patch_TO_EXTRA_TO_MAIN.jamalert
						// therefore targets manufacturer_specific.json.
						if (fileName.contains("TO_EXTRA")) {
        				 file_name = extraPatchesFile;
	        	        }
	        	        if (fileName.contains("TO_GENUINE")) {
	        	         file_name = genuinePatchesFile;
	        	        }
	        	        if (fileName.contains("TO_MAIN")) {
	        	         file_name = mainPatchesFile;
	        	        }
	        	    
					}
	        
					savedFilePath = zwaveDefsDir + file_name; 
		            
					// check if we want to erase it
					
	                if (fileName != null) {
			            // A _DELETE_ marker deletes the chosen target file in zwaveDefsDir and
			            // skips the import entirely.
			            if (fileName.contains("_DELETE_")) {

			            	File fl = new File(savedFilePath);
			             	if (fl.exists()) {
				          		 		
			             		// we got it delete it
				          		
				          		if ( (Boolean.valueOf(fl.delete()))) {
				          		 	showMessage("Jamalert:" + file_name + " has been deleted !");
				          		 } else {
				          		 	showMessage("Jamalert:Error during " + file_name + " deletion  !");
				          		}   
				          	}
				          	else {
			          		    showMessage("Jamalert:" + file_name +" not found !");
				          	}
			            }
		            
			             else {
				     	 
			            	 // if read fails => no file

			              String file_str = readFileText(savedFilePath);
			            
					      // A missing or unparsable target starts from an empty object. The first
					      // device then finds no Manufacturer array in injectDevice, so the whole
					      // incoming file becomes the new content.
					      if (file_str == null ) {
                            Log.d("Jamalert ", "---file_str ==> new file !");
                               
                            embeddedData = new JSONObject();
                             
                            file_str = "New!"; 
		                    }
					        else {		 

					    	   // decode existing structure
					    	
					    	  try {
					    	     embeddedData = new JSONObject(file_str);
					    	  } catch(JSONException e) {
					        	  Log.d("Jamalert ", "---file_str ==> new file !");		               
				                  embeddedData = new JSONObject(); 
					    	  }
					    	  	
				           }
	              
			           Log.d("Jamalert", "Current file body :" + file_str);

			         showMessage("Jamalert: Open .jamalert attachment\nto update embedded file : " + file_name + " !");
	             
	                 if (fileUri != null) {

	                	 getIntent().setData(null);
	                	 
	                	 try {
	                		 // importFile fills embeddedData and the counters. An IOException
	                		 // inside it arrives here as IllegalStateException and ends the
	                		 // activity without saving.
	                		 importFile(fileUri);
	                	   }
	                	 catch (Exception e) {
	        	           showMessage("Jamalert: .jamalert file extension processing aborted !");
	        	           Log.d("Jamalert", "error importData:" + e);
	        	           finish();
	        	           return;
	                	 }

	                 }
	                 
	                 String feedBackMsg = appContext.getResources().getString(R.string.title_activity_jamalert_file_importation);
	                 
	                 // A non-zero value means the incoming table replaced embeddedData, so the
	                 // per-device counts do not describe the result.
	                 if (abortedImports != 0) {
	            	   // the incoming file replaced the embedded data
		        	   showMessage(feedBackMsg + ":\nNew user file of ZWAVE devices profiles has been loaded !");
	                 }
	                 else {
	                	 String statsMsg = feedBackMsg;
	                	 statsMsg += "\nNew Manufacturers (with new devices inside)=" + newManufacturers;
	                	 statsMsg += "\nNew devices of known manufacters=" + newDevices;
	                	 statsMsg += "\nEffective Devices Updates=" + updatedDevices;
	                	 statsMsg += "\nAlready Updated Devices (not modified)=" + unchangedDevices;
	                	 
	                	 showMessage(statsMsg);
	                	 showMessage(statsMsg);
	                	 showMessage(statsMsg); 		        		        	 
	                 }
	                 
	                
	        	     // Writes only when the merge changed something, as JSON indented by three
	        	     // spaces that replaces the whole target file; the FileWriter fails if
	        	     // zwaveDefsDir does not exist.
	        	     if (dataChanged) {
	        	    	 
	        	    	 // now we write back jamalert data objects to human readable json file at the right location
	        	    	 
	                      Log.d("Jamalert", "mergedObjectToSave=" + dataChanged);
	        	    	 
	                      try {
                          String merged_str =embeddedData.toString(3);

	                      Log.d("Jamalert", "mergedObject is\n=" + merged_str);

                          String path = zwaveDefsDir;
                          
                          Log.d("Jamalert", "Write File " + path + file_name  + " to Disk. Len= " + merged_str.length()); 
                         	  				
                              FileWriter fileWriter = null;

                              try {
                                   fileWriter = new FileWriter(new File(path, file_name));
                                   fileWriter.write(merged_str);
                                   fileWriter.close();
                                   showMessage(feedBackMsg+":\nData saving of file " + file_name + " is done...");
                              } 
                              catch (IOException e) {
                                  e.printStackTrace();
                                  showMessage(feedBackMsg+":\nData saving of file " + file_name + " is not done !");
                              }	        	    	  
		        	      
                      		  
	        	    	 }
	        	    	 catch (JSONException e) {
	        	    		 e.printStackTrace();
	        	    	 }
	        	     }
	        	     else {
	        	    	 // no change
	        	    	 showMessage(feedBackMsg+":\nNo data saving of file " + file_name  +" is needed.");
	        	     }
	        	     
	        	     
                }
              }
	          		 
					 
	           } // end if jamalert file
	        	    
	     
	        	
	        	
	        	
	            else if (extension.equals("ota") || extension.equals("hex")) {
	                // we save the .ota or hex file to the ZWAVE upgrades folder
	        	    saveFile(zwaveUpgradesDir, fileName, fileUri);	
	            } 
	        
	        	
	        	else if (extension.equals("zdat")) {
	                // we save the zdat configuration file to the base folder
	          	  if (fileName.contains("zodiaconfigzwave.zdat")) {	  
					  // Only names containing zodiaconfigzwave.zdat reach saveFile, and they are
					  // stored in the base folder rather than a subfolder.
					  saveFile(baseDirPath, fileName, fileUri);
	        		}
	          	  else {
	          		showMessage("Jamalert:" + fileName + " is not recognized and rejected !");	          		  
	           	  }

	        	}
	        	 
		        else {
		        	
	          		showMessage("Jamalert:" + fileName + " is not recognized and rejected !");	 
	 
	          	}
       		 
	        	// Runs after every extension branch; the delete path of saveFile has already
	        	// called finish by this point.
	        	finish();
	        	 
	        	}// end test null extension
	    
       }
}
