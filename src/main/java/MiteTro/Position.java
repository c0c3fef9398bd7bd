/*
 * Holds a grid cell as integer x and y, with copying, comparison and swap helpers that change
 * existing objects in place rather than creating new ones.
 */
package MiteTro;

public class Position {

	public int x;
	public int y;
	
	public Position() {
		x = y = 0;        
	}
	
	public Position(int newX, int newY) {
		x = newX;
		y = newY;
	}
	
	public Position(Position sourcePoint) {		
		x = sourcePoint.x;
		y = sourcePoint.y;
	}
	
	public void copyFrom(Position sourcePoint) {
		x = sourcePoint.x;
		y = sourcePoint.y;
	}
	
	public void set(int newX, int newY) {
		x = newX;
		y = newY;
	}
	
	public boolean isSameAs(Position thisPoint) {
		return (x == thisPoint.x && y == thisPoint.y);		
	}
	public int distanceTo(Position targetPoint) {
		 
		 // Manhattan distance: from (0,0) to (3,-4) it is 3+4 = 7, and it is the figure
		 // Player.canReach compares with moveRange.
		 return Math.abs(x-targetPoint.x)+Math.abs(y-targetPoint.y);
		 
	 }
	 
	 /**
	  * Exchanges coordinates in place, so both Position objects keep their identity.
	  */
	 public void swapWith (Position tempPoint) {
		 int temp;
		 
		 temp = tempPoint.x;
		 tempPoint.x = x;
		 x = temp;
		 temp = tempPoint.y;
		 tempPoint.y = y;
		 y = temp;
		 
	 }
	 
	 public void print (String text) {
		 System.out.println( text + " X-" + x + " Y-" + y);			 
	 }
		
}
