package MiteTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void languageFilesLoadAndTheChoiceLocks() {
		TextResources text = new TextResources();
		assertEquals(2, text.getLanguageCount());
		assertEquals("English", text.getString(0));
		assertEquals("Resume", text.getString(73));
		assertEquals("NULL", text.getString(74));
		assertEquals("NULL", text.getString(-1));
		text.setLanguage(1);
		assertEquals("italiano", text.getString(0));
		assertEquals("Riprendi", text.getString(73));
		text.loadLanguage();
		text.setLanguage(0);
		assertEquals("italiano", text.getString(0));
	}

	@Test
	public void actionMenuTextsDifferInEachLanguage() {
		TextResources text = new TextResources();
		for (int language = 0; language < 2; language++) {
			text.setLanguage(language);
			int[] items = {18, 19, 20, 21, 22, 25};
			for (int i = 0; i < items.length; i++)
				for (int j = i + 1; j < items.length; j++)
					if (text.getString(items[i]).equals(text.getString(items[j])))
						throw new AssertionError(language + ": " + items[i] + " and " + items[j]);
		}
	}

	@Test
	public void textFilesReadLineByLine() {
		String[] help = new TextResources().readLines("/game_help_en.txt");
		assertEquals("KEYS", help[0]);
		assertEquals("Press fire to go back.", help[help.length - 1]);
	}

	@Test
	public void cosineTableGivesHundredthsPerDegree() {
		MathUtils math = new MathUtils();
		math.loadLines("/tabella_cos.txt");
		assertEquals(100, math.getValue(0));
		assertEquals(50, math.getValue(60));
		assertEquals(0, math.getValue(90));
		assertEquals(-100, math.getValue(180));
		assertEquals(0, math.getValue(270));
		assertEquals(100, math.getValue(360));
	}
}
