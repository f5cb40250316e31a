package com.dornemex.glwiz.com;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHandler {
	private Context mContext;
	private String strFileName = "";
	
	FileHandler(String strFileName, Context c){
		this.strFileName = strFileName;
		mContext = c;
	}
	
	public boolean write(String strContent){
		boolean success = false;
		String filename = strFileName;
		// MODE_PRIVATE replaces any existing content. The text is encoded with the platform
		// default charset. The stream is closed on failure too.
		try (FileOutputStream outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
			outputStream.write(strContent.getBytes());
			outputStream.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False on any failure, with the stack trace printed.
		return success;
    }
	
	public String read(){
		FileInputStream in;
        ByteArrayOutputStream builder;
        String strTemp = "";
        
		 try {
			 in = mContext.openFileInput(strFileName);
			 
            builder = new ByteArrayOutputStream();
            int ch;
            // The bytes are decoded with the platform default charset, as write encodes them.
            while((ch = in.read()) != -1){
                builder.write(ch);
            }

            in.close();
         
            strTemp = builder.toString();
		 }catch (Exception e) {
             // A missing file or a read error yields an empty string.
             strTemp = "";
         }
         
         return strTemp;
	}
	
	public boolean delete(){
		boolean success = false;
		
		try{
			File oDir = mContext.getApplicationContext().getFilesDir(); // returns the '/files' subdirectory
			File file = new File(oDir, strFileName);
			// False when the file does not exist or cannot be removed.
			success = file.delete();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return success;
	}
}
