package MiteTro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads every /langNN.txt resource as an array of lines. Strings are then looked up by index in
 * the selected language.
 */
public class TextResources {
		
    private boolean hasLanguages;
	private int languageCount;
	private int stringCount;
	private int currentLanguage;
	private boolean locked;
	
	private Class resourceClass;
	
	private String strings[][];		
	
	/**
	 * Assumes the "/langNN.txt" form, with the digits at index 5 and 6. "/lang09.txt" becomes
	 * "/lang10.txt"; past 99 the tens digit runs beyond '9'.
	 */
	private String nextFileName(String currentFileName) {
		
		// Increment the numbers on the specified language file (eg. lang01.txt, lang13.txt)
			
		char[] charArray;
		
		charArray = currentFileName.toCharArray();
		
		if (charArray[6] == '9') {
			charArray[5] ++;
			charArray[6] = '0';
		} else {
			charArray[6] ++;
		}
		
		return new String(charArray);
	}
	
	public int getFileSizeChecked(String fileName, boolean assume) {
		
		DataInputStream resourceInputStream = new DataInputStream(resourceClass.getResourceAsStream(fileName));
		
		byte[] byteArray = new byte[4096];
		int fileSize;
		int bytesRead;
		
		fileSize = 0;
		
		try {
			while (true) {
				bytesRead = resourceInputStream.read(byteArray);
				if (bytesRead > 0) fileSize += bytesRead; else break;				
			}
			resourceInputStream.close();
		} catch (IOException e) {
			// Return -1 for failure
			return -1;
		}	
		
		return fileSize;		
	}
	
	public int getFileSize(String fileName) {
		
		DataInputStream resourceInputStream = new DataInputStream(resourceClass.getResourceAsStream(fileName));
		
		byte[] byteArray = new byte[4096];
		int fileSize;
		int bytesRead;
		
		fileSize = 0;
		
		try {
			while (true) {
				bytesRead = resourceInputStream.read(byteArray);
				if (bytesRead > 0) fileSize += bytesRead; else break;				
			}
			resourceInputStream.close();
		} catch (IOException e) {
			// Return -1 for failure
			return -1;
		}	
		
		return fileSize;
	}	
	
	// mode = 0 - ignore stringCount
	// mode = 1 - set stringCount
	// mode = 2 - use stringCount
	private String[] readLines(String fileName, int mode) {
		
		int fileSize;
		int stringStart, stringCounter, i;
		String[] string;
		
		// The resource is read once just to size the buffer, then opened again for readFully.
		fileSize = getFileSize(fileName);					
		byte byteArray[] = new byte[fileSize];
		
		DataInputStream resourceInputStream = new DataInputStream(resourceClass.getResourceAsStream(fileName));
		
		try {			
			resourceInputStream.readFully(byteArray);
			resourceInputStream.close();
		} catch (IOException e) {
			System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
		}
		
		System.out.println("file_size="+fileSize);
		
		stringStart = 0;
		
		// In mode 2 the array is sized from the first file's count. Lines past it are dropped, and
		// a shorter file leaves the last entries null.
		stringCounter = stringCount;
		
		if (mode == 0 || mode == 1) {
			
			// Count the number of lines	
		
			stringCounter = 0;
			for (i = 0; i < fileSize; i++) {
				// Only LF bytes count, so text after the last newline is not a line: "a\nb" gives
				// the single line "a".
				if (byteArray[i] == 10) {
					stringCounter ++;
				}
			}	
			
			if (mode == 1) {
				// Set string count
				stringCount = stringCounter;
			}
		}
		
		// In modes 0 and 1 the array has exactly one slot per LF.
		string = new String[stringCounter];
		
		stringCounter = 0;
		
		// Parse the file
		
		for (i = 0; i < fileSize && stringCounter < string.length; i++) {					
			// Each line is decoded with the platform's default encoding.
			if (byteArray[i] == 10) {				
				// A CR before the LF is left out, so CRLF and LF-only files read the same.
				string[stringCounter] = new String(byteArray, stringStart, i > stringStart && byteArray[i-1] == 13 ? i-stringStart-1 : i-stringStart);				
				stringStart = i + 1;
				stringCounter++;
			}			
		}		
		
		return string;
	}	
	
	public String[] readLines(String fileName) {
		
		return readLines(fileName, 0);
	}
	
	TextResources() {
		
		String fileName;
		int i;
		
		resourceClass = getClass();		
		InputStream resourceInputStream;				
		
		languageCount = 0;
		currentLanguage = 0;
		strings = null;
		
		locked = false;
		
		// Locate and count how many language files there are
		
		fileName = "/lang01.txt";
		
		// Stops at the first missing number, so files must be numbered without gaps from 01.
		while((resourceInputStream = resourceClass.getResourceAsStream(fileName)) != null){			
			DataInputStream dataInputStream = new DataInputStream(resourceInputStream);			
			try {
				dataInputStream.close();
			} catch (IOException e) {}
			fileName = nextFileName(fileName);
			languageCount++;			
		}
		
		if (languageCount== 0) {
			System.out.println("No languages files found");
			hasLanguages = false;
			// strings stays null and stringCount stays 0, so getString returns "NULL" without
			// indexing strings.
			return;
		} else {
			strings = new String[languageCount][];
		}
		
		// Assume each file has the same number of strings as the first one
		
		// Set the first file to supply the stringCount
		fileName = "/lang01.txt";		
		stringCount = 0;
		
		// Load each file
		
		for (i = 0; i < languageCount; i++) {			
			// The first file sets stringCount, and every later file is cut to it or left with null
			// entries at the end.
			if (i == 0) strings[i] = readLines(fileName, 1); else strings[i] = readLines(fileName, 2); // Stops checking the number of lines
			fileName = nextFileName(fileName);
		}
		
	}
	
	public int getLanguageCount() {
		return languageCount;
	}
	
	/**
	 * Ignored after loadLanguage, because the other languages' arrays are already null.
	 */
	public void setLanguage(int language) {		
		if (locked) return;		
		// language must be 0 to languageCount-1, because getString indexes strings with it
		// directly.
		this.currentLanguage = language;
	}
	
	public void loadLanguage() {
				
		int i;
		
		for (i = 0; i < languageCount; i++) {
			// Only the current language is kept; after this setLanguage is refused, since
			// switching would reach a null array.
			if (i != currentLanguage) {				
				strings[i] = null;				
				System.gc();
			}
		}
		
		locked = true;
	}	
	
	/**
	 * Indices outside 0..stringCount-1, and lines that the current file lacks, return the literal
	 * "NULL". The bound comes from the first file.
	 */
	public String getString(int stringIndex) {
		
		// If the string at index doesn't exist, return "NULL"
		// All related methods should check for this and act accordingly
		
		String stringToReturn;
		
		// The bound checks come first, so the array is indexed only within range.
		if (stringIndex < stringCount && stringIndex >= 0 && strings[currentLanguage][stringIndex] != null) {			
			stringToReturn = strings[currentLanguage][stringIndex];
		} else {			
			stringToReturn = "NULL";		
		}
		
		return stringToReturn;
	}
}
