/*
 * Reads a whole text file, returning an empty string when the file is missing or reading fails
 * partway.
 */
package coloring.book.engine.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TextUtils{

	public static String readTextFromFile(File file){
		String result="";
		if(!file.exists()) return result;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		StringBuilder text = new StringBuilder();
	    String line;
	    // readLine strips each line terminator and a "\n" is appended, so any non-empty result
	    // ends with a newline.
	    while ((line = br.readLine()) != null) {
	        text.append(line).append("\n");
	    }
	    text.trimToSize();
	    result = text.toString();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return result;
	}
}
