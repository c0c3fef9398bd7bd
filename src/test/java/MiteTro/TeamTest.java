/*
 * Builds an eleven-man Team and checks its kick-off line-up for every style on both sides, the
 * offside rule, and the lookups for keeper, ball carrier, nearest player, penalty taker and
 * progress. Side 1 lines up on rows 11 and below with the keeper on row 20, and side 0 on rows 10
 * and above with the keeper on row 1.
 */
package MiteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeamTest {

	static final String[] NAMES = {"K", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};

	static Team team(String style, int side) {
		Player[] pool = new Player[NAMES.length];
		for (int i = 0; i < pool.length; i++)
			pool[i] = new Player(NAMES[i], 5, 5, 5, 5, 3, i == 0 ? 1 : 2);
		Team team = new Team("Lions", NAMES, style, 90, 80, pool, pool.length);
		team.side = side;
		return team;
	}

	@Test
	public void eachStyleLinesUpInItsOwnHalfOnEitherSide() {
		String[] styles = {"532", "442", "352", "433", "343"};
		for (int s = 0; s < styles.length; s++) {
			Team home = team(styles[s], 1);
			Team away = team(styles[s], 0);
			home.players[10].hasBall = true;
			home.placeForKickoff();
			away.placeForKickoff();
			assertTrue(home.getPosition(0).isSameAs(new Position(7, 20)));
			assertTrue(away.getPosition(0).isSameAs(new Position(7, 1)));
			assertTrue(home.players[10].position.isSameAs(new Position(7, 11)));
			for (int i = 0; i < 11; i++) {
				assertTrue(styles[s] + " home " + i, home.players[i].position.y >= 11);
				assertTrue(styles[s] + " away " + i, away.players[i].position.y <= 10);
				// The away side is the mirror image of the same formation
				assertEquals(21 - home.getPosition(i).y, away.getPosition(i).y);
			}
			// The 90 given to the Team constructor reaches a player's bodySprite, and the team
			// name becomes his label.
			assertEquals(90, home.players[3].bodySprite);
			assertEquals("Lions", home.players[3].label);
		}
	}

	@Test
	public void offsideMeansAtMostOneDefenderLevelOrBehind() {
		Team bottom = team("442", 1);
		bottom.placeForKickoff();
		// Only the keeper stands on row 20 or below it
		assertTrue(bottom.isOffside(new Position(3, 20)));
		assertTrue(bottom.isOffside(new Position(3, 21)));
		assertFalse(bottom.isOffside(new Position(3, 12)));
		Team top = team("442", 0);
		top.placeForKickoff();
		assertTrue(top.isOffside(new Position(3, 1)));
		assertFalse(top.isOffside(new Position(3, 9)));
	}

	@Test
	public void findsKeeperBallCarrierNearestAndPenaltyTaker() {
		Team team = team("433", 1);
		team.players[4].speed = 9;
		team.players[7].speed = 9;
		team.placeForKickoff();
		assertSame(team.players[0], team.getGoalkeeper());
		// Players 4 and 7 tie at speed 9, and the lower index is expected to take the penalty.
		assertSame(team.players[4], team.getPenaltyTaker());
		assertFalse(team.hasBall());
		team.players[6].hasBall = true;
		assertSame(team.players[6], team.getBallCarrier());
		team.prepareSetPiece();
		assertFalse(team.hasBall());
		assertSame(team.players[0], team.nearestTo(new Position(7, 21)));
		assertEquals(20, team.progressOf(team.players[0]));
		team.side = 0;
		// The keeper still stands on row 20 after the side change, and progress for side 0 is 21
		// minus the row: 21-20=1, against 20 for side 1.
		assertEquals(1, team.progressOf(team.players[0]));
		team.players[2].active = true;
		team.resetTurn();
		assertFalse(team.players[2].active);
	}
}
