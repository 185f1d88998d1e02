package dev.sollevan.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A chest menu, as data.
 *
 * <p>A grid of slots, each holding an item id, a title, a little lore, and the name of an
 * action. It is pure Java, with no Minecraft types, and pagination lives here in one place.</p>
 */
public final class MenuLayout {

	/** Columns in a chest menu. Fixed by the game; the constant is here so nothing guesses. */
	public static final int COLUMNS = 9;
	/** Rows available. A chest, a double chest, etc. — never more than six. */
	public static final int MAX_ROWS = 6;
	/** Rows of a full-size menu above its bottom row. */
	public static final int CONTENT_ROWS = 5;

	/**
	 * @param slot     0-based inventory index.
	 * @param itemId   registry id, {@code minecraft:barrier} etc.
	 * @param title    shown as the item's name.
	 * @param lore     shown under it, one string per line.
	 * @param action   handed back to the server on click; {@code null} = decorative, not clickable.
	 * @param enabled  a disabled button still exists so the player can see what is locked.
	 * @param count    stack size; UI items are usually 1.
	 */
	public record Button(int slot, String itemId, String title, List<String> lore,
						 String action, boolean enabled, int count) {

		public Button {
			if (slot < 0) throw new IllegalArgumentException("Negative slot");
			if (itemId == null || itemId.isBlank()) throw new IllegalArgumentException("A button needs an item");
			if (title == null || title.isBlank()) throw new IllegalArgumentException("A button needs a title");
			lore = lore == null ? List.of() : List.copyOf(lore);
			if (count < 1 || count > 64) throw new IllegalArgumentException("Silly stack size: " + count);
		}

		/** A button the player can click. Decorations and disabled options are not. */
		public boolean clickable() {
			return action != null && enabled;
		}
	}

	/**
	 * @param title   the window title (shown when open).
	 * @param rows    1–6.
	 * @param buttons sparse: only occupied slots are listed.
	 */
	public record Menu(String title, int rows, List<Button> buttons) {

		public Menu {
			if (title == null || title.isBlank()) throw new IllegalArgumentException("A menu needs a title");
			if (rows < 1 || rows > MAX_ROWS) {
				throw new IllegalArgumentException("A chest menu has 1-" + MAX_ROWS + " rows, not " + rows);
			}
			buttons = List.copyOf(buttons == null ? List.of() : buttons);
			// Two buttons in one slot is never what a caller meant.
			Map<Integer, Button> seen = new LinkedHashMap<>();
			for (Button button : buttons) {
				if (button.slot() >= rows * COLUMNS) {
					throw new IllegalArgumentException("Slot " + button.slot() + " is outside a "
							+ rows + "-row menu");
				}
				if (seen.put(button.slot(), button) != null) {
					throw new IllegalArgumentException("Two buttons in slot " + button.slot());
				}
			}
		}

		public int size() {
			return rows * COLUMNS;
		}

		public Optional<Button> at(int slot) {
			return buttons.stream().filter(button -> button.slot() == slot).findFirst();
		}

		/** The action for a click, or empty if the slot holds nothing clickable. */
		public Optional<String> actionAt(int slot) {
			return at(slot).filter(Button::clickable).map(Button::action);
		}
	}

	private MenuLayout() {}

	/** Fluent layout: lay buttons out left to right, top to bottom, skipping the two edge columns. */
	public static final class Builder {
		private final String title;
		private final int rows;
		private final List<Button> buttons = new java.util.ArrayList<>();
		private int cursor;

		public Builder(String title, int rows) {
			this.title = title;
			this.rows = rows;
		}

		public Builder add(String itemId, String buttonTitle, List<String> lore, String action) {
			return add(itemId, buttonTitle, lore, action, true, 1);
		}

		public Builder add(String itemId, String buttonTitle, List<String> lore,
						   String action, boolean enabled, int count) {
			int slot = nextContentSlot();
			if (slot < 0) throw new IllegalStateException("This menu is full: " + title);
			buttons.add(new Button(slot, itemId, buttonTitle, lore, action, enabled, count));
			return this;
		}

		/** Place a button in an explicit slot (frames, fixed controls). */
		public Builder put(int slot, String itemId, String buttonTitle, List<String> lore, String action) {
			buttons.add(new Button(slot, itemId, buttonTitle, lore, action, true, 1));
			return this;
		}

		/** Content slots that are still free. */
		public int remaining() {
			int free = 0;
			for (int slot = 0; slot < rows * COLUMNS; slot++) {
				if (isContentSlot(slot) && !taken(slot)) free++;
			}
			return free;
		}

		public Menu build() {
			return new Menu(title, rows, buttons);
		}

		/**
		 * Content fills the <em>interior</em>: the left and right columns are left free for
		 * explicitly placed buttons.
		 */
		private int nextContentSlot() {
			for (int slot = cursor; slot < rows * COLUMNS; slot++) {
				if (isContentSlot(slot) && !taken(slot)) {
					cursor = slot + 1;
					return slot;
				}
			}
			return -1;
		}

		private boolean taken(int slot) {
			return buttons.stream().anyMatch(button -> button.slot() == slot);
		}

		private boolean isContentSlot(int slot) {
			int column = slot % COLUMNS;
			return column != 0 && column != COLUMNS - 1;
		}
	}

	/**
	 * The number of rows that fits {@code entries} items while keeping the two edge columns free.
	 */
	public static int rowsFor(int entries) {
		if (entries <= 0) return 1;
		int perRow = COLUMNS - 2;
		return Math.max(1, Math.min(MAX_ROWS, (entries + perRow - 1) / perRow));
	}

	/**
	 * How many entries a menu of {@code rows} holds on one page.
	 *
	 * <p>A menu of two or more rows keeps its bottom row for navigation.</p>
	 */
	public static int pageSize(int rows) {
		if (rows < 2) return Math.max(0, (COLUMNS - 2) * Math.max(0, rows));
		return (COLUMNS - 2) * (rows - 1);
	}

	/**
	 * One page of {@code all}, clamped.
	 *
	 * <p>{@code page} is clamped rather than rejected: a page past the end shows the last page,
	 * not an error.</p>
	 */
	public static <T> List<T> page(List<T> all, int page, int pageSize) {
		if (all == null || all.isEmpty() || pageSize <= 0) return List.of();
		int pages = pageCount(all.size(), pageSize);
		int safe = Math.max(0, Math.min(page, pages - 1));
		int from = safe * pageSize;
		return List.copyOf(all.subList(from, Math.min(all.size(), from + pageSize)));
	}

	/** The number of pages a list of {@code entries} fills; a menu is never less than one. */
	public static int pageCount(int entries, int pageSize) {
		if (entries <= 0 || pageSize <= 0) return 1;
		return (entries + pageSize - 1) / pageSize;
	}
}
