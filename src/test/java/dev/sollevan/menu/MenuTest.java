/*
 * Unit tests for the menu helpers: LegacyText.parse splitting section-sign formatted text into
 * styled runs, slot checks in MenuLayout.Menu, filling by the builder, paging arithmetic, and the
 * button states ChaosMenus produces. Each test calls the static helpers directly, with no server.
 */
package dev.sollevan.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class MenuTest {

	private static LegacyText.Run run(String text, char colour, boolean bold, boolean italic) {
		return new LegacyText.Run(text, colour, bold, italic, false, false, false);
	}

	@Test void legacyTextSplitsIntoStyledRuns() {
		assertEquals(List.of(), LegacyText.parse(null));
		assertEquals(List.of(), LegacyText.parse(""));
		assertEquals(List.of(run("plain", '\0', false, false)), LegacyText.parse("plain"));
		assertFalse(LegacyText.parse("plain").get(0).coloured());
		// Traced: §a then §l gives A in colour a and bold. §o adds italic for B and keeps colour
		// and bold. §C is read as lowercase c and, being a colour, clears bold and italic. §r
		// clears everything for D.
		assertEquals(List.of(run("A", 'a', true, false), run("B", 'a', true, true), run("C", 'c', false, false),
				run("D", '\0', false, false)), LegacyText.parse("\u00a7a\u00a7lA\u00a7oB\u00a7CC\u00a7rD"));
	}

	@Test void colourResetsFormatsAndOddCodesAreDropped() {
		assertEquals(List.of(run("X", 'e', false, false)), LegacyText.parse("\u00a7l\u00a7eX"));
		// An unknown code such as §z is dropped but still ends the current run, giving two runs. A
		// trailing § with nothing after it is ignored.
		assertEquals(List.of(run("a", '\0', false, false), run("b", '\0', false, false)), LegacyText.parse("a\u00a7zb\u00a7"));
		LegacyText.Run all = LegacyText.parse("\u00a7k\u00a7m\u00a7nX").get(0);
		assertTrue(all.obfuscated() && all.strikethrough() && all.underlined() && !all.bold());
	}

	@Test void menuRefusesClashingOrOutsideSlots() {
		// Two buttons claim slot 4 of a one-row menu, so the constructor rejects the pair. Slot 9
		// lies past the last slot of one row (0 to 8), and 7 rows is refused outright.
		MenuLayout.Button first = new MenuLayout.Button(4, "minecraft:stone", "A", null, "a", true, 1);
		MenuLayout.Button same = new MenuLayout.Button(4, "minecraft:dirt", "B", null, "b", true, 1);
		assertThrows(IllegalArgumentException.class, () -> new MenuLayout.Menu("M", 1, List.of(first, same)));
		MenuLayout.Button low = new MenuLayout.Button(9, "minecraft:stone", "C", null, "c", true, 1);
		assertThrows(IllegalArgumentException.class, () -> new MenuLayout.Menu("M", 1, List.of(low)));
		assertThrows(IllegalArgumentException.class, () -> new MenuLayout.Menu("M", 7, List.of()));
	}

	@Test void builderFillsTheInteriorUntilFull() {
		MenuLayout.Builder builder = new MenuLayout.Builder("M", 1);
		// A one-row builder takes seven buttons because it fills only the interior. Slots 0 and 8
		// stay empty, and the first button added lands in slot 1.
		for (int i = 0; i < 7; i++) builder.add("minecraft:stone", "S" + i, List.of(), "s");
		assertEquals(0, builder.remaining());
		assertThrows(IllegalStateException.class, () -> builder.add("minecraft:stone", "X", List.of(), "x"));
		MenuLayout.Menu menu = builder.build();
		assertEquals(Optional.empty(), menu.at(0));
		assertEquals(1, menu.at(1).orElseThrow().slot());
		assertEquals(Optional.empty(), menu.at(8));
	}

	@Test void pagingClampsAndKeepsTheBottomRow() {
		// pageSize counts interior slots per page: 7 for one row and 35 for six. page clamps its
		// index, so page 9 of five items at size 2 is the last page, [5], and page -1 is the
		// first. Zero items still count as one page, and 15 buttons need three rows.
		assertEquals(7, MenuLayout.pageSize(1));
		assertEquals(35, MenuLayout.pageSize(6));
		List<Integer> all = List.of(1, 2, 3, 4, 5);
		assertEquals(List.of(5), MenuLayout.page(all, 9, 2));
		assertEquals(List.of(1, 2), MenuLayout.page(all, -1, 2));
		assertEquals(1, MenuLayout.pageCount(0, 2));
		assertEquals(3, MenuLayout.rowsFor(15));
	}

	@Test void closedBooksAndUnaffordableButtonsCannotBeClicked() {
		// With the second argument true (the menu the test calls running), the bets button is not
		// clickable; with false it is. slots(50) makes the 50 spin clickable but not the 100 spin.
		// parse splits on colons and lowercases each part.
		MenuLayout.Menu running = ChaosMenus.crystals(10_000, true);
		assertFalse(running.buttons().stream().anyMatch(b -> "menu:bets".equals(b.action()) && b.clickable()));
		assertTrue(ChaosMenus.crystals(10_000, false).buttons().stream()
				.anyMatch(b -> "menu:bets".equals(b.action()) && b.clickable()));
		MenuLayout.Menu slots = ChaosMenus.slots(50);
		assertTrue(slots.buttons().stream().anyMatch(b -> "slots:spin:50".equals(b.action()) && b.clickable()));
		assertFalse(slots.buttons().stream().anyMatch(b -> "slots:spin:100".equals(b.action()) && b.clickable()));
		assertEquals(List.of("bets", "back", "abc", "50"), ChaosMenus.parse("bets:back:ABC:50"));
	}
}
