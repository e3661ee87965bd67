/*
 * Tests the hero panels and the upgrade shop. One test walks from the map through states 82 and 83
 * with keys. The others call LevelBuilder's layout and hint methods directly and read the text
 * boxes and heights they set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hero panels and the upgrade shop. */
public class ShopTest {
	@Test
	public void buyingAnUpgradeRaisesItForAPointAndArmsTheHero() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(1);
		GameCanvas.charLevel = 3;
		// At character level 3 the hero has two points: the first purchase leaves freePoints at 1,
		// and the second leaves it at 0.
		GameCanvas.setState(81);
		Phone.waitForState(81);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(82);
		Phone.press(Phone.FIRE);
		Phone.waitForState(83);
		assertEquals(0, GameCanvas.eventCount[1]);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.upgrades[0]);
		assertEquals(1, GameCanvas.statPoints);
		assertEquals(1, GameCanvas.freePoints());
		assertEquals(1, GameCanvas.eventCount[1]);
		// Buying queues an event in eventQueue[1] whose first value is 2.
		assertEquals(2, GameCanvas.eventQueue[1][0][0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Down, right, right moves the cursor to upgrade 5. A second fire there is refused with no
		// points left, so the upgrade stays at 1.
		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.upgrades[5]);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.upgrades[5]);
		assertEquals(0, GameCanvas.freePoints());
		Phone.show(0);
	}

	@Test
	public void theShopHintsByCategory() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(2);
		LevelBuilder.layoutShop(0, 0);
		LevelBuilder.showShopHint(3, 0);
		assertEquals(1, GameCanvas.hintVisible);
		assertEquals(MainMidlet.getText(65659), GameCanvas.textBoxInfo.elementAt(1));
		LevelBuilder.showShopHint(1, 0);
		assertEquals(MainMidlet.getText(65660), GameCanvas.textBoxInfo.elementAt(1));
		LevelBuilder.showShopHint(0, 0);
		assertEquals(0, GameCanvas.hintVisible);
		// Category 2's hint hides while upgrades 3 and 4 are both 3, and shows once upgrade 4 is
		// back at 2.
		GameCanvas.upgrades[3] = 3;
		GameCanvas.upgrades[4] = 3;
		LevelBuilder.showShopHint(2, 0);
		assertEquals(0, GameCanvas.hintVisible);
		GameCanvas.upgrades[4] = 2;
		LevelBuilder.showShopHint(2, 0);
		assertEquals(MainMidlet.getText(65661), GameCanvas.textBoxInfo.elementAt(1));
	}

	@Test
	public void thePanelsShowTheLevel14BonusesOnlyAtLevel14() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(3);
		GameCanvas.spellLevelA = 3;
		LevelBuilder.layoutPanels(1);
		assertEquals(0, GameCanvas.bonusHeight);
		// Below 14 the bonus box has no height, and the info box shows the plain spell text.
		assertEquals(MainMidlet.getText(65719 + 56 + 2), GameCanvas.textBoxInfo.elementAt(1));
		GameCanvas.spellLevelA = 14;
		LevelBuilder.layoutPanels(1);
		assertTrue(GameCanvas.bonusHeight > 0);
		assertEquals(MainMidlet.getText(196656 + 2), GameCanvas.textBoxMain.elementAt(1));
		GameCanvas.spellLevelB = 14;
		LevelBuilder.layoutPanels(2);
		assertEquals(MainMidlet.getText(196659 + 2), GameCanvas.textBoxMain.elementAt(1));
		// textBoxBonus is cleared first, so the assertNull shows that panel 3 below level 14 does
		// not create one.
		GameCanvas.textBoxBonus = null;
		LevelBuilder.layoutPanels(3);
		assertEquals(0, GameCanvas.armorBonusHeight);
		assertNull(GameCanvas.textBoxBonus);
		GameCanvas.armorLevel = 14;
		GameCanvas.companionLevel = 14;
		LevelBuilder.layoutPanels(3);
		assertTrue(GameCanvas.armorBonusHeight > 0);
		assertEquals(MainMidlet.getText(196650 + 2), GameCanvas.textBoxBonus.elementAt(1));
		assertEquals(MainMidlet.getText(196653 + 2), GameCanvas.textBoxMain.elementAt(1));
		LevelBuilder.layoutPanels(0);
		assertTrue(GameCanvas.menuContentHeight > 0);
	}
}
