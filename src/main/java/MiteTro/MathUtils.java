package MiteTro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whitespace-separated integer tables from classpath resources into a fixed array of 361
 * entries.
 */
public class MathUtils {
	
	int[] values;				// Return Values
	Class resourceClass;
	
	char currentChar;
	
	public int getValue(int index) {
		return values[index];
	}
	
	public MathUtils() {
		// Fixed at 361 slots; each loadLines writes from index 0 and leaves any later slots
		// holding values from an earlier file.
		values = new int[361];
		resourceClass = getClass();
	}
	
	// Numbers must be seperated by spaces and in order
	// A '#' must mark the end of the file
	// Use a non-digital character at the end of a file with a variable number of entries
	public void loadLines (String fileName) {
		
		String currentValue;	
		
		int index = 0;			
		boolean number = true;
				
		InputStream resourceInputStream;
		DataInputStream dataInputStream;
				
		resourceInputStream = resourceClass.getResourceAsStream(fileName);
		dataInputStream = new DataInputStream(resourceInputStream);		
		
		currentValue = "";

		try{
		currentChar = (char)dataInputStream.read();
		} catch (IOException ioe){}
		
		// Only '#' ends this loop, so every resource read here must contain one.
		while (currentChar != '#') {	
			
			while (currentChar == ' ' & currentChar != '#') {
				try {
					currentChar = (char)dataInputStream.read();
				} catch (Exception e){}
			}		
			
			currentValue = "";
			
			while (currentChar != ' ' & currentChar != '#') {
				currentValue = (currentValue+currentChar);
				try {
					currentChar = (char)dataInputStream.read();
				} catch (Exception e){}
			}		
						
			// Tokens alternate between kept and skipped: "5 9 7 #" stores 5 at index 0 and 7 at
			// index 1. A token that does not parse, an empty one included, leaves the toggle
			// unchanged.
			try {
				
				// Ignore number every second time around
				if (number) {
					// More than 361 kept numbers throw ArrayIndexOutOfBoundsException, which is
					// not caught here.
					values[index] = Integer.parseInt(currentValue);
					number = false;					
				} else {
					number = true;
					index++;
				}
			} catch (NumberFormatException e) {}
		}
		try {
			dataInputStream.close();
		} catch (IOException e) {}
	}
	
	public int abs (int value) {
		if (value<0) return -value;
		else return value;
	}

	public int min(int x,int y) {
		if (x<y) return x; else return y;
	}
	
	public void reset() {
	}
	
}
