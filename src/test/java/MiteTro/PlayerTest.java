/*
 * Checks Player's derived ranges, the cells around it for each facing, and the direction it turns
 * toward a target, each time with the player at (5,5).
 */
package MiteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {

	@Test
	public void rangesComeFromStaminaAndMoveRange() {
		Player player = new Player("A", 6, 5, 7, 4, 3, 2);
		player.position.set(5, 5);
		assertEquals(5, player.getPassRange());
		assertEquals(7, player.getLongPassRange());
		assertEquals(3, player.getReach());
		// The expectations fit a reach counted as column gap plus row gap: (7,6) is 2+1=3 cells
		// away, inside a reach of 3, while (7,7) is 2+2=4.
		assertTrue(player.canReach(new Position(7, 6)));
		assertFalse(player.canReach(new Position(7, 7)));
	}

	@Test
	public void cellsAroundFollowTheFacing() {
		Player player = new Player();
		player.position.set(5, 5);
		player.direction = Player.DIR_UP;
		// Facing up lowers y, and with that facing the left cell is one column higher and the
		// right cell one lower.
		assertTrue(player.frontCell().isSameAs(new Position(5, 4)));
		assertTrue(player.leftCell().isSameAs(new Position(6, 5)));
		assertTrue(player.rightCell().isSameAs(new Position(4, 5)));
		assertTrue(player.backCell().isSameAs(new Position(5, 6)));
		player.direction = Player.DIR_RIGHT;
		assertTrue(player.frontCell().isSameAs(new Position(6, 5)));
		assertTrue(player.backCell().isSameAs(new Position(4, 5)));
	}

	@Test
	public void facesTheLongerAxisAndSidewaysOnTies() {
		Player player = new Player();
		player.position.set(5, 5);
		// (6,9) differs by 1 column and 4 rows, so the row axis wins; toward (8,8) and (3,7) both
		// gaps are equal and the player turns sideways.
		player.faceToward(new Position(6, 9));
		assertEquals(Player.DIR_DOWN, player.direction);
		player.faceToward(new Position(5, 1));
		assertEquals(Player.DIR_UP, player.direction);
		player.faceToward(new Position(8, 8));
		assertEquals(Player.DIR_RIGHT, player.direction);
		player.faceToward(new Position(3, 7));
		assertEquals(Player.DIR_LEFT, player.direction);
	}
}
