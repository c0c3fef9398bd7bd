package MiteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MatchTest {

	static final int FIRE = 8;

	MainPRG game;
	Team lions;
	Team snakes;

	/** Lions at home against the CPU's Snakes, set up for the kick-off as startGame does. */
	@Before
	public void kickOff() throws AbortException {
		game = Phone.game();
		game.initResources();
		game.loadSaveData();
		// Each fire() is set just before the call it answers, because a press waits only for the
		// next key check.
		fire();
		assertTrue(game.selectTeam(0, "home", false));
		fire();
		assertTrue(game.selectTeam(1, "cpu", true));
		game.loadGameImages();
		game.setupMatch();
		lions = game.getTeamByName("Lions");
		snakes = game.getTeamByName("Snakes");
	}

	/** A fire press waiting for the next key check: it also cuts a message short. */
	void fire() {
		game.gameCanvas.gameActionHeld[FIRE] = true;
	}

	Player place(Player player, int x, int y, int direction) {
		player.position.set(x, y);
		player.direction = direction;
		return player;
	}

	@Test
	public void chanceOfAnActionWeighsSkillsDistanceFacingAndDifficulty() {
		Player thot = place(lions.players[10], 7, 11, Player.DIR_UP);
		Player kontal = place(lions.players[9], 7, 3, Player.DIR_DOWN);
		// stamina 9 * 10 + 8 * 5 + 30, less 8 a cell over 8 cells
		assertEquals(96, game.evaluateAction(thot, kontal, MainPRG.ACTION_LONG_PASS));
		kontal.direction = Player.DIR_UP;
		// Against 96: the receiver turned away costs 10, the passer turned away 40, and marking
		// snakes.players[3] 10 more.
		assertEquals(86, game.evaluateAction(thot, kontal, MainPRG.ACTION_LONG_PASS));
		kontal.direction = Player.DIR_DOWN;
		thot.direction = Player.DIR_DOWN;
		assertEquals(56, game.evaluateAction(thot, kontal, MainPRG.ACTION_LONG_PASS));
		snakes.players[3].marked = true;
		assertEquals(46, game.evaluateAction(thot, kontal, MainPRG.ACTION_LONG_PASS));
		snakes.players[3].marked = false;

		// The CPU's own actions gain 15 a level
		Player veril = place(snakes.players[10], 7, 10, Player.DIR_LEFT);
		Player hadry = place(snakes.players[8], 7, 18, Player.DIR_UP);
		assertEquals(66, game.evaluateAction(veril, hadry, MainPRG.ACTION_LONG_PASS));
		game.difficulty = game.difficultyNormal;
		// difficultyNormal adds 30 to the CPU's 66.
		assertEquals(96, game.evaluateAction(veril, hadry, MainPRG.ACTION_LONG_PASS));

		// The human's tackles against the CPU are scaled by the level
		Player emerk = place(lions.players[6], 8, 11, Player.DIR_UP);
		veril = place(veril, 8, 10, Player.DIR_DOWN);
		assertEquals(72, game.evaluateAction(emerk, veril, MainPRG.ACTION_TACKLE));
		veril.direction = Player.DIR_UP;
		// Veril turned from facing Emerk to facing away cuts the tackle from 72 to 40, and
		// difficultyHard cuts it to 28.
		assertEquals(40, game.evaluateAction(emerk, veril, MainPRG.ACTION_TACKLE));
		game.difficulty = game.difficultyHard;
		assertEquals(28, game.evaluateAction(emerk, veril, MainPRG.ACTION_TACKLE));
	}

	@Test
	public void cpuWeighsOpenPassCellsWithNoReceiverInReach() {
		// Thot has the ball for the kick-off; his team-mates stand beyond his pass range
		for (int i = 0; i < 10; i++)
			place(lions.players[i], i + 2, i < 5 ? 19 : 20, Player.DIR_UP);
		// Every team-mate stands at least 9 cells from the kick-off spot, yet a positive score is
		// expected.
		assertTrue(game.passOptionsScore(false) > 0);
	}

	@Test
	public void cpuPassesAfterACutOutLongPassAndShootsAtTheBestCell() throws AbortException {
		// A long pass cut out by a volley leaves actionFailed set; the next pass still lands
		game.actionFailed = true;
		for (int i = 0; i < 10; i++)
			place(lions.players[i], i + 2, i < 5 ? 19 : 20, Player.DIR_UP);
		lions.players[10].direction = Player.DIR_RIGHT;
		// Kontal is now the only team-mate close to Thot.
		Player kontal = place(lions.players[9], 10, 11, Player.DIR_LEFT);
		fire();
		assertTrue(game.cpuTryAction(0, MainPRG.ACTION_PASS, false));
		assertSame(kontal, lions.getBallCarrier());

		// The goal cells (6,0), (7,0) and (8,0) are scanned in that order; the nearest is best
		place(kontal, 6, 3, Player.DIR_UP);
		fire();
		// From (6,3) the goal cells are 3, 4 and 5 away.
		assertTrue(game.cpuTryAction(0, MainPRG.ACTION_SHOT, false));
		assertTrue(game.actionTarget.isSameAs(new Position(6, 0)));
		assertEquals(1, lions.score);
	}

	@Test
	public void restartsPlaceTheTakerWhereTheRulesSay() throws AbortException {
		// Over the side line: throw-in by the other side, a pass only
		fire();
		game.restartPlay(new Position(0, 8), "Lions", false, false);
		Player taker = snakes.getBallCarrier();
		assertTrue(taker.position.isSameAs(new Position(0, 8)));
		assertEquals(Player.DIR_RIGHT, taker.direction);
		assertEquals(1, game.menuCount);
		assertEquals(0, game.movesLeft);
		assertTrue(game.turnPending);
		// getBallCarrier returns the first player holding the ball, so each taker is cleared
		// before the next restart.
		taker.hasBall = false;

		// Over the end line by the attackers: goal kick by the keeper
		fire();
		game.restartPlay(new Position(5, 0), "Lions", false, false);
		assertSame(snakes.getGoalkeeper(), snakes.getBallCarrier());
		assertTrue(snakes.getGoalkeeper().position.isSameAs(new Position(8, 1)));
		assertEquals(2, game.menuCount);
		snakes.prepareSetPiece();

		// Over their own end line: corner
		fire();
		game.restartPlay(new Position(10, 21), "Lions", false, false);
		assertTrue(snakes.getBallCarrier().position.isSameAs(new Position(14, 21)));
		snakes.prepareSetPiece();

		// A foul in the own penalty area: penalty by the fastest, the keeper on his line
		fire();
		game.restartPlay(new Position(7, 19), "Lions", true, false);
		taker = snakes.getBallCarrier();
		assertSame(snakes.getPenaltyTaker(), taker);
		assertTrue(taker.position.isSameAs(new Position(7, 18)));
		assertTrue(lions.getGoalkeeper().position.isSameAs(new Position(7, 20)));
		assertEquals(1, game.menuCount);
		assertEquals(MainPRG.textResources.getString(21), game.menuItems[0]);
		// Apart from the keeper, every Lion stands in front of y 18, the taker's row.
		for (int i = 1; i < 11; i++)
			assertTrue(lions.players[i].position.y < 18);
	}

	@Test
	public void offsideAndGoalRules() throws AbortException {
		assertSame(lions, game.getGoalTeam(new Position(7, 0)));
		assertSame(snakes, game.getGoalTeam(new Position(6, 21)));
		assertNull(game.getGoalTeam(new Position(5, 0)));
		assertNull(game.getGoalTeam(new Position(7, 5)));

		Player thot = lions.players[10];
		Player kontal = place(lions.players[9], 3, 1, Player.DIR_UP);
		assertTrue(game.isOffsideTarget(kontal.position, snakes, thot));
		assertFalse(game.isOffsideTarget(new Position(3, 8), snakes, thot));
		// A pass to the man offside gives the defenders a free kick where he stood
		fire();
		thot.hasBall = false;
		assertFalse(game.resolveAction(100, 0, MainPRG.ACTION_PASS, thot, kontal, new Position()));
		assertTrue(snakes.getBallCarrier().position.isSameAs(new Position(3, 1)));
		snakes.prepareSetPiece();

		// A shot that ends in the goal counts, and the other side kicks off
		fire();
		game.finishAction(thot, new Position(7, 0), MainPRG.ACTION_SHOT);
		assertEquals(1, lions.score);
		assertEquals(0, snakes.score);
		assertSame(snakes.players[10], snakes.getBallCarrier());
		assertTrue(snakes.players[10].position.isSameAs(new Position(7, 10)));
	}

	@Test
	public void unlockRulesAndTheProgressRecord() {
		assertFalse(game.isDevilsUnlocked());
		// The Devils unlock with flags 0, 1, 3, 4, 6 and 7; the Angels with 0 to 11, and not
		// without flag 2.
		int[] devils = {0, 1, 3, 4, 6, 7};
		for (int i = 0; i < devils.length; i++)
			game.saveData[devils[i]] = 1;
		assertTrue(game.isDevilsUnlocked());
		assertFalse(game.isAngelsUnlocked());
		for (int i = 0; i < 12; i++)
			game.saveData[i] = 1;
		assertTrue(game.isAngelsUnlocked());
		game.saveData[2] = 0;
		assertFalse(game.isAngelsUnlocked());
		game.saveProgress();
		game.loadSaveData();
		// All 15 flags survive saveProgress and loadSaveData, with flag 2 still clear.
		assertEquals("110111111111000", digits(game.saveData));

		// A store that will not open leaves the progress at its default
		game = Phone.game();
		// open() is overridden to fail, so loadSaveData finds no store.
		game.saveStore = new SaveStore() {
			public boolean open(String storeName) {
				return false;
			}
		};
		game.loadSaveData();
		assertFalse(game.isDevilsUnlocked());
		assertEquals("000000000000000", digits(game.saveData));
	}

	static String digits(byte[] data) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			text.append(data[i]);
		return text.toString();
	}

	/**
	 * A whole one-player match of one round: the human's turn, the CPU's turn, the turn handed
	 * back, the final whistle, and the win stored, which here unlocks the Devils.
	 */
	@Test
	public void aWonMatchEndsWithTheWinRecorded() throws Exception {
		final StringBuffer shown = new StringBuffer();
		Phone.device();
		game = Phone.setUp(new MainPRG() {
			void showMessage(String message, int duration) throws AbortException {
				shown.append(message).append('|');
				super.showMessage(message, duration);
			}
		});
		game.initResources();
		game.loadSaveData();
		// With these five flags, the win sets flag 3 and completes the Devils set {0, 1, 3, 4, 6,
		// 7}.
		int[] won = {0, 1, 4, 6, 7};
		for (int i = 0; i < won.length; i++)
			game.saveData[won[i]] = 1;
		game.maxRounds = 5;
		final MainPRG match = game;
		// startGame runs on its own thread, which is given this thread's MIDlet context so
		// MIDletBridge calls there reach the same MIDlet.
		final MIDletContext context = MIDletBridge.getMIDletContext();
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread() {
			public void run() {
				MIDletBridge.setThreadMIDletContext(context);
				try {
					match.startGame();
				} catch (Throwable e) {
					// An exception on the game thread would not fail the test by itself, so it is
					// kept and rethrown below.
					failure[0] = e;
				}
			}
		};
		thread.start();
		// Fire chooses one player, the Lions and the Snakes on easy, until the kick-off
		while (game.roundsLeft != 5 && thread.isAlive()) {
			fire();
			Thread.sleep(20);
		}
		Thread.sleep(200);
		// A five-goal lead, one round left and no moves left make the match end after this round's
		// turns.
		game.getTeamByName("Lions").score = 5;
		game.roundsLeft = 1;
		game.movesLeft = 0;
		// Fire and back take the kick-off taker through his menu and out of it
		long start = System.currentTimeMillis();
		// The 60-second cap ends the loop if the game never finishes; the assertion below then
		// fails.
		for (int i = 0; thread.isAlive() && System.currentTimeMillis() - start < 60000; i++) {
			if (i % 2 == 0)
				fire();
			else
				game.gameCanvas.setKeyState('7', true);
			Thread.sleep(20);
		}
		assertFalse(thread.isAlive());
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		assertEquals(0, game.roundsLeft);
		assertTrue(shown.toString(), shown.toString().endsWith("Full time|Lions wins|Devils unlocked!|"));
		game.loadSaveData();
		assertEquals("110110110000000", digits(game.saveData));
	}
}
