package MiteTro;

/**
 * Mutable record of one player's attributes, facing and per-turn movement flags. copyFrom keeps
 * the receiver's own Position and overwrites its coordinates.
 */
public class Player {
	
	 public String name;
	 public int speed;
	 public int power;
	 public int stamina;
	 public int passing;
	 public int moveRange;
	 public int role;
	 
	 // Direction constants
	 public static final int DIR_UP = 1;
	 public static final int DIR_RIGHT = 2;
	 public static final int DIR_DOWN = 3;
	 public static final int DIR_LEFT = 4;
	 
	 /**
	  * Expected to hold one of the DIR_ values; for any other value the cell methods return the
	  * player's own square.
	  */
	 public int direction;
	 
 
	 public int bodySprite;
	 
	 public Position position;
	 public String label;
	 public boolean active;
	 public boolean hasBall;
	 public boolean captain;

	 public boolean selected;
	 public boolean hidden;
	 
	 // Flags used for the player movement range
	 public boolean targeted;
	 public boolean marked;
	 public boolean moved;	
	 public boolean running; 
	 public boolean covered; 
	 
	 public boolean tackled; 
	 public boolean kicking;
	
	 	 
	 /**
	  * label stays null and kicking false; Team assigns label right after copyFrom.
	  */
	 public Player() {
		 
		 role = 0;
		 moveRange = 0;
		 passing = 0;
		 stamina = 0; 
		 power = 0;
		 speed = 0; 
		 bodySprite = 0;
		
		 position = new Position();
		 direction = DIR_UP;
		 
		 name = "NULL";
		 active = false;
		 hasBall = false;

		 selected = false;
		 hidden = false;
		 
		 // Flags used for the player movement range
		 targeted = false;
		 marked = false;
		 moved = false;	
		 running = false; 
		 covered = false; 

		 tackled = false;
        
	 }
	 
	 /**
	  * Like the no-argument constructor, this leaves label null and kicking false.
	  */
	 public Player(String tempName, int tempSpeed, int tempPower, int tempStamina, int tempPassing, int tempMoveRange, int tempRole) {
		 
		 name = tempName;
		 speed = tempSpeed;
		 power = tempPower;
		 stamina = tempStamina;
		 passing = tempPassing;
		 role = tempRole;
		 moveRange = tempMoveRange;
		 
		 
		 position = new Position();		
		 
		 direction = DIR_UP;
		 bodySprite = 0;
		 active = false;
		 hasBall = false;
		 
		 // Only this constructor sets captain explicitly; the no-argument one leaves it at the
		 // field default of false.
		 captain = false;
		 
		 selected = false;
		 hidden = false;		 
		 // Flags used for the player movement range
		 targeted = false;
		 marked = false;
		 moved = false;	
		 running = false; 
		 covered = false; 		 
		 
		 tackled = false;
		 
	 }
	 
	 // Flags used for the player movement range
	 public void resetFlags () {
		 	// Only the per-turn movement flags are cleared; hasBall, tackled, selected and hidden
		 	// keep their values.
		 	targeted = false;
			marked = false;
			moved = false;
			running = false;
			covered = false;
			
	 }
	 
	 /**
	  * The position is copied by value into the existing Position, so two states never share one
	  * Position after this call.
	  */
	 public void copyFrom(Player otherPlayerState) {
				
		// Every field except kicking is copied, so the receiver keeps its own kicking value.
		name = otherPlayerState.name;
		label = otherPlayerState.label;
		speed = otherPlayerState.speed;
		power = otherPlayerState.power;
		stamina = otherPlayerState.stamina;
		passing = otherPlayerState.passing;
		role = otherPlayerState.role;
		moveRange = otherPlayerState.moveRange;
		 
		position.copyFrom(otherPlayerState.position);
 		
		direction = otherPlayerState.direction;
		bodySprite = otherPlayerState.bodySprite;
		active = otherPlayerState.active;
		hasBall = otherPlayerState.hasBall;
		captain = otherPlayerState.captain;
				
		selected = otherPlayerState.selected;
		hidden = otherPlayerState.hidden;		 
		targeted = otherPlayerState.targeted;
		marked = otherPlayerState.marked;
		moved = otherPlayerState.moved;	
		running = otherPlayerState.running; 
		covered = otherPlayerState.covered; 		 
	
		tackled = otherPlayerState.tackled;
		 
	 }
	 
	 // Checks if player can come into contact with a point - Kicks, Headers, Passing
	 public boolean canReach (Position ballPosition) {
		 
		 // Reach uses Manhattan distance: with moveRange 3, a point 2 across and 1 up is
		 // reachable, one 2 across and 2 up is not.
		 if (position.distanceTo(ballPosition) <= moveRange) return true; else return false;
		 
	 }
	 
	 /**
	  * Directions 1 to 4 are up, right, down, left, and y grows downward. Any other value returns
	  * the player's own square.
	  */
	 public Position frontCell() {
		 
		 Position frontPosition = new Position(position);
		 
		 // The literals 1 to 4 must stay equal to DIR_UP, DIR_RIGHT, DIR_DOWN and DIR_LEFT; the
		 // other cell methods use the same values.
		 if (direction == 1) frontPosition.y--;
		 if (direction == 2) frontPosition.x++;
		 if (direction == 3) frontPosition.y++;
		 if (direction == 4) frontPosition.x--;
		 
		 return frontPosition;
		 
	 }
	 
	 /**
	  * Rotated from frontCell: facing up (1), this square is x+1, so it sits on the
	  * player's right on screen.
	  */
	 public Position leftCell() {
		 
		 Position leftPosition = new Position(position);
		 
		 if (direction == 4) leftPosition.y--;
		 if (direction == 1) leftPosition.x++;
		 if (direction == 2) leftPosition.y++;
		 if (direction == 3) leftPosition.x--;
		 
		 return leftPosition;
		 
	 }
	 public Position backCell() {
		 
		 Position backPosition = new Position(position);
		 
		 // Each case steps opposite to frontCell for the same facing.
		 if (direction == 3) backPosition.y--;
		 if (direction == 4) backPosition.x++;
		 if (direction == 1) backPosition.y++;
		 if (direction == 2) backPosition.x--;
		 
		 return backPosition;
		 
	 }
	 /**
	  * Facing up, this square is x-1, the mirror of leftCell.
	  */
	 public Position rightCell() {
		 
		 Position rightPosition = new Position(position);
		 
		 if (direction == 2) rightPosition.y--;
		 if (direction == 3) rightPosition.x++;
		 if (direction == 4) rightPosition.y++;
		 if (direction == 1) rightPosition.x--;
		 
		 return rightPosition;
		 
	 }
	 
	 /**
	  * Zero falls to the else branch and returns -0, which equals 0.
	  */
	 private int abs (int number) {
		 if (number > 0) return number; else return -number;
	 }
	 
	/**
	 * Ties (|dx| == |dy|) choose left or right, so a diagonal target turns the player sideways.
	 * The player's own square gives DIR_LEFT.
	 */
	public void faceToward (Position targetPoint) {		
			
		 // Deltas are own minus target: from (5,5) toward (8,6) they are -3 and -1, so x dominates
		 // and the player faces right.
		 int deltaX = position.x - targetPoint.x;
		 int deltaY = position.y - targetPoint.y;
		 
		 if (abs(deltaX) < abs(deltaY)) {
			 if (deltaY < 0) direction = DIR_DOWN; else direction = DIR_UP;
		 } else {
			 if (deltaX < 0) direction = DIR_RIGHT; else direction = DIR_LEFT;
		 }
	 }
	 
	 /**
	  * Integer division: stamina 5 gives 5/2+2 = 4, and getLongPassRange gives 6. The long range is
	  * always two more than the short one.
	  */
	 public int getPassRange() {
		 return stamina/2+2;
	 }

	 public int getLongPassRange() {
		 return stamina/2+4;
	 }

	public int getSpeed() {
		return speed;
	}

	public int getReach() {
		return moveRange;
	}
	 
}
