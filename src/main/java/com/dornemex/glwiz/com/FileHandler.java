package com.dornemex.glwiz.com;

import android.content.Context;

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
		try { 
			// MODE_PRIVATE replaces any existing content. The text is encoded with the platform
			// default charset.
			FileOutputStream outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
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
        StringBuilder builder;
        String strTemp = "";
        
		 try {
			 in = mContext.openFileInput(strFileName);
			 
            builder = new StringBuilder();
            int ch;
            // Each byte becomes one char, so only single-byte characters come back as written.
            while((ch = in.read()) != -1){
                builder.append((char)ch);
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
