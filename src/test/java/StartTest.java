import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	@Test
	public void splashIntroAndMenu() throws Exception {
		assertEquals("DungeonScreen", Game.screen.getClass().getName());
		assertTrue(Game.waitFor("loadState", 1, 10000));
	}
}
