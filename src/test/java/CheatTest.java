import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 18 of JOBS.md, by the application property: with cheat=1, life and 灵气 stay full in play. */
public class CheatTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 1\n");
	}

	@Test
	public void job18_cheatPropertyKeepsLifeAndSpiritFull() throws Exception {
		Game.toMenu();
		Game.play();
		final short[] st = (short[]) Game.get(Game.screen, "heroStats");
		st[2] = 1;
		st[4] = 0;
		assertTrue("refilled", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return st[2] == st[3] && st[4] == st[5];
			}
		}, 3000));
		assertTrue((Boolean) Game.get(Game.screen, "running"));
	}
}
