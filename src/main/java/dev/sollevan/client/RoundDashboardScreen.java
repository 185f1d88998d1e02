/*
 * Shows a paged dashboard where a host picks the next round's mode, arena, rules and presets, then
 * reviews and starts it or stops a live one. The layout override computes the panel geometry,
 * registers acceptState as the listener on the current connection, and calls widgets(), which
 * rebuilds every widget from the current tab, page and flags. Each click goes through act() or
 * refresh(), which draw ids from the shared static sequence and remember lastRequest; acceptState
 * drops any reply with another id and rebuilds only on a real change. The tick override expires
 * stuck requests after 100 ticks and polls every 40 ticks, while render draws the text that
 * belongs to whichever widget set is shown.
 */
package dev.sollevan.client;

import dev.sollevan.network.RoundDashboardChannel;
import dev.sollevan.round.ArenaKind;
import dev.sollevan.settings.HostSettings;
import dev.sollevan.settings.HostSettingsStore;
import dev.sollevan.settings.PartyPresets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class RoundDashboardScreen extends Screen {
  /**
   * Compared with equals in acceptState, so the next reply after a timeout replaces this message
   * with a normal status line.
   */
  private static final String WAITING_FOR_SERVER = "Waiting for the server. Refreshing...";
  /**
   * A tab's index is its position here: widgets() switches on 0 to 3 with Guide as the default
   * case, and render draws guide text for tab 4.
   */
  private static final String[] TABS = {"Play", "Arenas", "Rules", "Presets", "Guide"};
  /**
   * This order sets the order and paging of rule cards; keys in CHOICE_RULES get a dropdown, all
   * others get a card that opens the numeric editor.
   */
  private static final List<String> RULES = List.of("teams", "world", "loot", "lootboost", "battle",
      "damage", "radius", "mutator", "border", "drops", "dropinterval", "countdown", "protection");
  private final Screen parent;
  private Connection connection;
  private RoundDashboardChannel.DashboardState state;
  /**
   * Static, so request ids keep rising across dashboard instances; act and refresh both advance
   * it, but only once a send succeeds.
   */
  private static int sequence;
  private int tab;
  private int page;
  /**
   * Id of the newest request; acceptState ignores every other reply, so a late answer to an older
   * poll cannot overwrite newer state.
   */
  private int lastRequest;
  private int ticks;
  /**
   * Tick count at the last sent request, used for the 100-tick timeout on pending and refreshing.
   */
  private int requestedAt;
  /**
   * True from a successful act until its reply or timeout; it blocks further actions, disables
   * editing through canEdit and pauses polling.
   */
  private boolean pending;
  /**
   * Same as pending for state polls, but it leaves editing enabled.
   */
  private boolean refreshing;
  /**
   * Review step: while true, widgets() builds only the navigation and action bar, and render draws
   * the review rows instead of tab content.
   */
  private boolean confirmStart;
  /**
   * Rule key whose editor is open, or null for the normal tab view.
   */
  private String editing;
  private String deletingPreset;
  private String localFeedback = "Connecting to round controls...";
  private String presetDraft = "";
  private EditBox number;
  private EditBox presetName;
  private boolean savingPreset;
  /**
   * Set by the layout override: the first four are the centred outer panel, nav is the left column
   * width, and the last four bound the content area right of it.
   */
  private int px, py, pw, ph, nav, cx, cy, cw, ch;
  /**
   * Cleared and refilled on every widgets() call; render and the click handler walk this list to
   * paint overlays and keep one list open.
   */
  private final List<Dropdown> dropdowns = new ArrayList<>();
  /**
   * Parallel to ruleLabelText: entry i holds the x and y where render draws label i beside its
   * dropdown.
   */
  private final List<int[]> ruleLabelAt = new ArrayList<>();
  private final List<String> ruleLabelText = new ArrayList<>();
  /**
   * Wrapped summary of the live round, filled by activeRound and drawn by render in pages of
   * activePerPage lines.
   */
  private List<FormattedCharSequence> activeLines = List.of();
  private int activePerPage;

  public RoundDashboardScreen(Screen parent) {
    super(Component.m_237113_("Crystal Chaos round dashboard"));
    this.parent = parent;
  }

  public RoundDashboardChannel.DashboardState currentState() {
    return state;
  }

  /**
   * The panel is the window minus 16 pixels, capped at 900 by 500 and centred; for a 640-wide
   * window, pw is 624 and px is 8, nav is 108, so cx is 134 and cw is 624 - 108 - 30 = 486.
   */
  @Override
  protected void m_7856_() {
    pw = Math.min(900, f_96543_ - 16);
    ph = Math.min(500, f_96544_ - 16);
    px = (f_96543_ - pw) / 2;
    py = (f_96544_ - ph) / 2;
    nav = f_96543_ >= 560 ? 108 : 70;
    cx = px + nav + 18;
    cy = py + 48;
    cw = pw - nav - 30;
    ch = ph - 106;
    Connection current = f_96541_.m_91403_() == null ? null : f_96541_.m_91403_().m_104910_();
    // A different connection means another server, so its old state and flags are dropped, and
    // refresh runs below because state is now null.
    if (connection != current) {
      connection = current;
      state = null;
      pending = false;
      refreshing = false;
      confirmStart = false;
    }
    if (connection != null) {
      // The listener is set again on each layout pass; a refresh is sent only when there is no
      // state and no action awaiting its reply.
      RoundDashboardChannel.setClientListener(connection, this::acceptState);
      if (state == null && !pending) {
        refresh();
      }
    } else {
      localFeedback = "Join a world to use round controls.";
    }
    widgets();
  }

  /**
   * Removes every widget and rebuilds from scratch; the branches below are checked in priority
   * order, so review beats the preset editor, which beats the rule editor, which beats tab
   * content.
   */
  private void widgets() {
    m_169413_();
    number = null;
    presetName = null;
    dropdowns.clear();
    ruleLabelAt.clear();
    ruleLabelText.clear();
    for (int i = 0; i < TABS.length; i++) {
      int selected = i;
      // Switching tabs resets the page and closes any editor or review, since those belong to the
      // tab that was open.
      card(px + 8, cy + i * 26, nav - 4, 22, TABS[i], "", tab == i, () -> {
        tab = selected;
        page = 0;
        editing = null;
        savingPreset = false;
        deletingPreset = null;
        confirmStart = false;
        widgets();
      });
    }
    card(px + 8, py + ph - 46, nav - 4, 20, "Visuals", "", false, () -> f_96541_.m_91152_(new ComfortScreen(this)));
    card(px + pw - 66, py + 8, 58, 22, CLOSE_LABEL, "", false, this::m_7379_);
    if (confirmStart) {
      // The action bar below is the entire review state.
    } else if (savingPreset || deletingPreset != null) {
      presetEditor();
    } else if (editing != null) {
      editor();
    } else if (state != null && state.available()) {
      switch (tab) {
        case 0 -> { if (state.active()) activeRound(); else modes(); }
        case 1 -> arenas();
        case 2 -> rules();
        case 3 -> presets();
        default -> pager(3);
      }
    }
    // The action bar sits on the bottom row, below the divider that render draws 53 pixels above
    // the panel's bottom edge.
    int actionY = py + ph - 43;
    if (state != null && state.available()) {
      if (state.active()) {
        DashboardButton stop = card(px + pw - 122, actionY, 110, 24, "Stop & restore", "", false,
            () -> act(RoundDashboardChannel.ActionKind.STOP, "", ""));
        // Stop needs only host rights and no pending action; canEdit would always be false here
        // because it rejects active rounds.
        stop.f_93623_ = state.canHost() && !pending;
      } else {
        DashboardButton start = card(px + pw - 122, actionY, 110,
            24, confirmStart ? "Start now" : "Review & start", "", true, () -> {
              if (!confirmStart) {
                confirmStart = true;
                editing = null;
                savingPreset = false;
                deletingPreset = null;
                localFeedback = "Everyone joins. Lobby gear saved.";
                widgets();
              } else if (act(RoundDashboardChannel.ActionKind.START, "", "")) {
                confirmStart = false;
                widgets();
              }
            });
        // Also disabled while a map vote runs, with the tooltip explaining which case applies.
        start.f_93623_ = canEdit() && !state.voting();
        start.m_257544_(Tooltip.m_257550_(Component.m_237113_(state.voting()
            ? "Wait for the map vote to finish before starting." : "Save everyone's current gear and start the reviewed round.")));
      }
      if (confirmStart) card(cx, actionY, 64, 24, "Go back", "", false, () -> {
        confirmStart = false;
        widgets();
      });
    }
  }

  /**
   * The summary's "; " separators become line breaks before wrapping to the content width.
   */
  private void activeRound() {
    activeLines = f_96547_.m_92923_(Component.m_237113_(state.activeSummary().replace("; ", "\n")), cw);
    // 9 is the font's line height.
    activePerPage = Math.max(1, (ch - 58) / 9);
    // Ceiling division, at least one page: 80 lines at 37 per page give 3 pages.
    int pages = Math.max(1, (activeLines.size() + activePerPage - 1) / activePerPage);
    // Clamps the page when a new summary is shorter than the one the page was chosen for.
    page = Math.min(page, pages - 1);
    pager(pages);
    DashboardButton watch = card(cx, cy + ch - 48, cw, 22, "Watch living players", "", false,
        () -> PartyActivitiesScreen.open(this, true));
    watch.m_257544_(Tooltip.m_257550_(Component.m_237113_(
        "Eliminated and late-joining spectators can choose a living player to follow.")));
  }

  /**
   * Returns a heading only during a live round: Play shows the current round, tabs 1 to 3 show the
   * saved setup for the next one, Guide shows none.
   */
  private String setupHeading() {
    if (state == null || !state.active()) return "";
    return tab == 0 ? "Current round" : tab < 4 ? "Saved next-round setup" : "";
  }

  private void modes() {
    // ids, names and details are parallel arrays; the id is both sent on click and matched against
    // the current mode to mark the selected card.
    String[] ids = {"structures", "randomblocks", "chaos"};
    String[] names = {"Chest Rush", "Block Roulette", "Lucky Block Chaos"};
    String[] details = {"Find structures. Every chest rolls combat loot. Supply drops can land.",
        "Break anything, even by hand: each block or mob type gives one mapped random item for the round. Place what you get to discover more. Chests start empty; no supply drops.",
        "Open scattered lucky blocks. Rewards, tricks and surprises."};
    // Card height is a third of the content height, clamped to 28..76: ch 394 gives 127, so 76; ch
    // 80 gives 22, so 28.
    int h = Math.max(28, Math.min(76, (ch - 12) / 3));
    for (int i = 0; i < ids.length; i++) {
      int index = i;
      DashboardButton b = card(cx, cy + i * (h + 6), cw, h, names[i],
          details[i], state.settings().mode().equals(ids[i]),
          () -> act(RoundDashboardChannel.ActionKind.SET, "mode", ids[index]));
      b.f_93623_ = canEdit();
      b.m_257544_(Tooltip.m_257550_(Component.m_237113_(details[i])));
    }
  }

  private void arenas() {
    DashboardButton maps = card(cx, cy, cw, 24, "Map voting & favorites", "", false,
        () -> PartyActivitiesScreen.open(this, false));
    maps.m_257544_(Tooltip.m_257550_(Component.m_237113_(
        "Vote before a round, replay a saved battlefield, or favorite your last match.")));
    List<ArenaKind> values = List.of(ArenaKind.values());
    int columns = cw >= 300 ? 2 : 1;
    // With ch 394 there are (394 - 54) / 46 = 7 rows, and two columns when cw is at least 300, so
    // 14 arenas per page.
    int rows = Math.max(1, (ch - 54) / 46);
    int perPage = rows * columns;
    // Clamps page to the last page that has entries.
    page = Math.min(page, (values.size() - 1) / perPage);
    // Splits the width among columns with an 8-pixel gap: cw 486 gives (486 - 8) / 2 = 239 per
    // card.
    int bw = (cw - (columns - 1) * 8) / columns;
    for (int i = page * perPage; i < Math.min(values.size(), (page + 1) * perPage); i++) {
      ArenaKind arena = values.get(i);
      int local = i - page * perPage;
      // Built directly instead of through card() so the arena's preview texture can be passed in.
      DashboardButton b = new DashboardButton(cx + (local % columns) * (bw + 8),
          cy + 30 + (local / columns) * 46, bw, 40, arena.title(),
          arena.nightTheme() ? "Midnight theme" : arena.constructed() ? "Compact custom arena" : "Fresh each round",
          state.settings().arena().equals(arena.id()), ArenaPreviewTextures.get(arena),
          button -> act(RoundDashboardChannel.ActionKind.SET, "arena", arena.id()));
      b.f_93623_ = canEdit();
      b.m_257544_(Tooltip.m_257550_(Component.m_237113_(arena.description())));
      m_142416_(b);
    }
    pager((values.size() + perPage - 1) / perPage);
  }

  /**
   * Rule keys edited from a fixed list of suggested values; the editor's switch lists the same
   * keys.
   */
  private static final Set<String> CHOICE_RULES = Set.of(
      "teams", "world", "mutator", "drops", "lootboost", "border");
  public static final String CLOSE_LABEL = "Close";

  private void rules() {
    int columns = cw >= 430 ? 2 : 1;
    // With ch 394 there are 10 rows, and with two columns 20 slots hold all 13 rules, so pager
    // draws nothing.
    int rows = Math.max(1, (ch - 24) / 36);
    int perPage = rows * columns;
    page = Math.min(page, (RULES.size() - 1) / perPage);
    int bw = (cw - (columns - 1) * 8) / columns;
    for (int i = page * perPage; i < Math.min(RULES.size(), (page + 1) * perPage); i++) {
      String key = RULES.get(i);
      int local = i - page * perPage;
      int x = cx + (local % columns) * (bw + 8);
      int y = cy + (local / columns) * 36;
      String current = state.settings().fields().get(key);
      if (CHOICE_RULES.contains(key)) {
        // Dropdown takes two fifths of the card, clamped to 96..150: a 239-wide card gives 95,
        // raised to 96.
        int dw = Math.min(150, Math.max(96, bw * 2 / 5));
        // The dropdown sits at the card's right edge, so its label is drawn on the left by render
        // from these parallel lists.
        ruleLabelAt.add(new int[] {x + 2, y + 11});
        ruleLabelText.add(label(key));
        Dropdown dropdown = new Dropdown(x + bw - dw, y + 3, dw, 24,
            Component.m_237113_(label(key)), HostSettings.suggestions(key),
            value -> display(key, value), current,
            value -> act(RoundDashboardChannel.ActionKind.SET, key, value));
        dropdown.f_93623_ = canEdit();
        dropdown.m_257544_(Tooltip.m_257550_(Component.m_237113_(hint(key))));
        m_142416_(dropdown);
        dropdowns.add(dropdown);
      } else {
        DashboardButton b = card(x, y, bw, 30, label(key) + ": " + display(key, current), "",
            false, () -> {
              // Numeric rules open the full-panel editor instead of changing in place.
              editing = key;
              widgets();
            });
        b.f_93623_ = canEdit();
        b.m_257544_(Tooltip.m_257550_(Component.m_237113_(hint(key))));
      }
    }
    pager((RULES.size() + perPage - 1) / perPage);
  }

  private void presets() {
    // Party presets come first, so an index below PartyPresets.NAMES.size() marks a party preset,
    // sent as PARTY; the rest are sent as PRESET.
    List<String> choices = new ArrayList<>(PartyPresets.NAMES);
    choices.addAll(state.presets());
    DashboardButton save = card(cx, cy, cw, 24, "Save current setup", "", false,
        () -> { savingPreset = true; presetDraft = ""; widgets(); });
    save.f_93623_ = canEdit();
    int rows = Math.max(1, (ch - 52) / 34);
    page = Math.min(page, (choices.size() - 1) / rows);
    for (int i = page * rows; i < Math.min(choices.size(), (page + 1) * rows); i++) {
      String choice = choices.get(i);
      boolean party = i < PartyPresets.NAMES.size();
      // Only server presets that are not built in get a Delete button.
      boolean custom = !party && !HostSettingsStore.isBuiltIn(choice);
      int y = cy + 28 + (i - page * rows) * 34;
      // Custom cards are 56 pixels narrower to leave room for the 52-wide Delete button and a gap.
      DashboardButton b = card(cx, y, cw - (custom ? 56 : 0), 28, pretty(choice), "", false,
          () -> act(party ? RoundDashboardChannel.ActionKind.PARTY : RoundDashboardChannel.ActionKind.PRESET, "", choice));
      b.f_93623_ = canEdit();
      b.m_257544_(Tooltip.m_257550_(Component.m_237113_(
          "Load the whole setup, then review and start. Your custom presets stay saved.")));
      if (custom) {
        DashboardButton remove = card(cx + cw - 52, y, 52, 28, "Delete", "", false, () -> {
          deletingPreset = choice;
          widgets();
        });
        remove.f_93623_ = canEdit();
        remove.m_257544_(Tooltip.m_257550_(Component.m_237113_(
            "Delete custom preset " + choice + " after confirmation.")));
      }
    }
    pager((choices.size() + rows - 1) / rows);
  }

  private void presetEditor() {
    // savingPreset shows the name field and save button; otherwise deletingPreset is set and a
    // delete confirmation is shown.
    if (savingPreset) {
      presetName = new EditBox(f_96547_, cx + 2, cy + 27, cw - 4, 22,
          Component.m_237113_("Custom preset name"));
      presetName.m_94199_(24);
      // The filter only limits characters; an empty name or a leading digit still passes here, and
      // savePreset rejects both.
      presetName.m_94153_(value -> value.matches("[a-z0-9_]*"));
      presetName.m_94144_(presetDraft);
      // The draft is mirrored into presetDraft so the typed text survives widgets() rebuilds,
      // which recreate this box from it.
      presetName.m_94151_(value -> presetDraft = value);
      presetName.m_94186_(canEdit());
      m_142416_(presetName);
      m_264313_(presetName);
      DashboardButton save = card(cx + cw - 94, cy + 58, 94, 22, "Save / replace", "", true,
          this::savePreset);
      save.m_257544_(Tooltip.m_257550_(Component.m_237113_(
          "Save all current settings. An existing custom preset with this name will be replaced.")));
      save.f_93623_ = canEdit();
    } else {
      DashboardButton remove = card(cx + cw - 94, cy + 58, 94, 22, "Delete preset", "", false, () -> {
        // The confirmation closes only if the delete request was sent.
        if (act(RoundDashboardChannel.ActionKind.PRESET_DELETE, "", deletingPreset)) {
          deletingPreset = null;
          widgets();
        }
      });
      remove.f_93623_ = canEdit();
    }
    card(cx, cy + ch - 22, 64, 20, "Cancel", "", false, () -> {
      savingPreset = false;
      deletingPreset = null;
      widgets();
    });
  }

  private void savePreset() {
    // Rechecks the full rule: "arena_2" passes, while "9lives" and "" fail and only set feedback.
    if (!presetDraft.matches("[a-z][a-z0-9_]{0,23}")) {
      localFeedback = "Use 1-24 lowercase letters, numbers or underscores; start with a letter.";
      return;
    }
    if (HostSettingsStore.isBuiltIn(presetDraft)) {
      localFeedback = "Choose a new name; built-in presets are protected.";
      return;
    }
    if (act(RoundDashboardChannel.ActionKind.PRESET_SAVE, "", presetDraft)) {
      savingPreset = false;
      widgets();
    }
  }

  private void editor() {
    if (state == null) return;
    // For keys outside this list there are no choices, and the numeric field is shown instead.
    List<String> choices = switch (editing) {
      case "teams", "world", "mutator", "drops", "lootboost", "border" ->
          HostSettings.suggestions(editing);
      default -> List.of();
    };
    if (!choices.isEmpty()) {
      // Three columns when cw is at least 280, else two, with 6-pixel gaps.
      int columns = cw >= 280 ? 3 : 2;
      int bw = (cw - (columns - 1) * 6) / columns;
      for (int i = 0; i < choices.size(); i++) {
        String value = choices.get(i);
        DashboardButton choice = card(cx + (i % columns) * (bw + 6),
            cy + 20 + (i / columns) * 24, bw, 20, display(editing, value), "",
            state.settings().fields().get(editing).equals(value),
            () -> act(RoundDashboardChannel.ActionKind.SET, editing, value));
        choice.f_93623_ = canEdit();
      }
    } else {
      number = new EditBox(f_96547_, cx + 2, cy + 28, Math.max(60, cw - 88), 22,
          Component.m_237113_(label(editing)));
      // At most three digits; the filter also allows an empty value so the field can be cleared
      // while typing.
      number.m_94199_(3);
      number.m_94153_(value -> value.isEmpty() || value.matches("[0-9]{1,3}"));
      number.m_94144_(state.settings().fields().get(editing));
      number.m_94186_(canEdit());
      m_142416_(number);
      m_264313_(number);
      DashboardButton apply = card(cx + cw - 80, cy + 27, 80, 24, "Apply", "", true, this::applyNumber);
      apply.f_93623_ = canEdit();
    }
    card(cx, cy + ch - 22, 64, 20, "Done", "", false, () -> {
      editing = null;
      widgets();
    });
  }

  /**
   * withValue is called only to validate, and its result is discarded; an IllegalArgumentException
   * puts its message in the footer and nothing is sent.
   */
  private void applyNumber() {
    if (number == null || editing == null || state == null) return;
    try {
      // Validate locally first for immediate feedback.
      state.settings().withValue(editing, number.m_94155_());
      act(RoundDashboardChannel.ActionKind.SET, editing, number.m_94155_());
    } catch (IllegalArgumentException invalid) {
      localFeedback = invalid.getMessage();
    }
  }

  private void pager(int pages) {
    // Zero or one page adds no buttons; Previous is disabled on the first page and Next on the
    // last, and each click rebuilds.
    if (pages <= 1) return;
    DashboardButton previous = card(cx, cy + ch - 21, 54, 20, "Previous", "", false,
        () -> { page--; widgets(); });
    previous.f_93623_ = page > 0;
    DashboardButton next = card(cx + cw - 48, cy + ch - 21, 48, 20, "Next", "", false,
        () -> { page++; widgets(); });
    next.f_93623_ = page + 1 < pages;
  }

  /**
   * Adds a textureless DashboardButton and returns it so callers can set its active flag and
   * tooltip.
   */
  private DashboardButton card(int x, int y, int w, int h, String title, String detail,
      boolean selected, Runnable action) {
    return m_142416_(new DashboardButton(x, y, w, h, title, detail, selected, null,
        button -> action.run()));
  }

  private boolean canEdit() {
    // False during a live round and while an action awaits its reply, so each edit waits for the
    // previous one.
    return state != null && state.available() && state.canHost() && !state.active() && !pending;
  }

  /**
   * Returns false when there is no state, an action is pending, or the send fails; callers use the
   * result to decide whether to leave review or an editor.
   */
  private boolean act(RoundDashboardChannel.ActionKind kind, String key, String value) {
    if (state == null || pending) return false;
    // The request carries state.revision(), the revision this client last saw.
    int request = sequence + 1;
    if (!RoundDashboardChannel.sendAction(
        new RoundDashboardChannel.DashboardAction(request, kind, key, value, state.revision()))) {
      localFeedback = "This server needs the updated Crystal Chaos core.";
      return false;
    }
    // The id is recorded only after a successful send, so a failed send leaves lastRequest
    // pointing at the previous request.
    lastRequest = request;
    sequence = request;
    requestedAt = ticks;
    pending = true;
    // Any poll still in flight now has an old id and will be ignored, so its flag is cleared.
    refreshing = false;
    localFeedback = "Saving...";
    widgets();
    return true;
  }

  private void refresh() {
    // Never overlaps an outstanding action or poll, so lastRequest always names a single request.
    if (pending || refreshing) return;
    int request = sequence + 1;
    if (RoundDashboardChannel.requestState(request)) {
      lastRequest = request;
      sequence = request;
      requestedAt = ticks;
      refreshing = true;
      return;
    }
    localFeedback = "This server needs the updated Crystal Chaos core.";
  }

  private void acceptState(RoundDashboardChannel.DashboardState incoming) {
    // Replies are ignored once another screen is showing.
    if (f_96541_.f_91080_ != this) return;
    if (incoming.requestId() != lastRequest) return;
    boolean first = state == null;
    boolean revisionChanged = !first && !state.revision().equals(incoming.revision());
    boolean accessChanged = first || state.canHost() != incoming.canHost() || state.available() != incoming.available();
    boolean phaseChanged = first || state.active() != incoming.active();
    // A poll that returns the same revision and access leaves the widgets alone, so an open
    // dropdown or focused text field is not rebuilt under the user.
    boolean changed = pending || first || revisionChanged || accessChanged;
    boolean reviewInvalidated = confirmStart && revisionChanged;
    // When a round becomes live, the view jumps to the Play tab's summary and closes every editor
    // and the review.
    if (incoming.active() && (first || !state.active())) {
      tab = 0;
      page = 0;
      editing = null;
      savingPreset = false;
      deletingPreset = null;
      confirmStart = false;
    }
    // A setup that changed on the server voids the review the host saw.
    if (revisionChanged) confirmStart = false;
    state = incoming;
    pending = false;
    refreshing = false;
    // Feedback priority: server text first, then the review warning, then a role message after the
    // first reply, an access or phase change, or a timeout.
    if (!incoming.feedback().isBlank()) {
      localFeedback = incoming.feedback();
    } else if (reviewInvalidated) {
      localFeedback = "The setup changed. Review the updated settings before starting.";
    } else if (first || accessChanged || phaseChanged
        || localFeedback.equals(WAITING_FOR_SERVER)) {
      localFeedback = incoming.active()
          ? "Live round. Saved defaults can be edited after it ends."
          : incoming.canHost()
          ? "Choose your setup. Changes save for the next round."
          : "Only the host can change this round.";
    }
    if (changed) widgets();
  }

  @Override
  public void m_86600_() {
    // Counts ticks for the request timeout and the 40-tick poll interval.
    ticks++;
    if (number != null) number.m_94120_();
    // After 100 ticks without a reply the action is given up, editing unlocks and the footer shows
    // the waiting message.
    if (pending && ticks - requestedAt > 100) {
      pending = false;
      localFeedback = WAITING_FOR_SERVER;
      widgets();
    }
    // An unanswered poll just expires, so the next poll can be sent.
    if (refreshing && ticks - requestedAt > 100) refreshing = false;
    // Poll slowly, but not while a text field is being edited.
    if (connection != null && !pending && !refreshing && ticks % 40 == 0
        && (number == null || !number.m_93696_())
        && (presetName == null || !presetName.m_93696_())) refresh();
  }

  @Override
  public boolean m_7933_(int key, int scan, int modifiers) {
    // Either of the two key codes in a focused field submits it and consumes the key, so the
    // parent handler never sees it.
    if (number != null && number.m_93696_() && (key == 257 || key == 335)) {
      applyNumber();
      return true;
    }
    if (presetName != null && presetName.m_93696_() && (key == 257 || key == 335)) {
      savePreset();
      return true;
    }
    return super.m_7933_(key, scan, modifiers);
  }

  @Override
  public void m_7861_() {
    // Detaching the listener stops replies from reaching this screen once it is removed.
    RoundDashboardChannel.clearClientListener();
    pending = false;
    refreshing = false;
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  public void m_7379_() {
    // Closing returns to the screen that opened the dashboard instead of leaving the game view.
    f_96541_.m_91152_(parent);
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    Glass.scrim(g, f_96543_, f_96544_);
    Glass.surface(g, px, py, pw, ph, 8, Glass.PANEL, Glass.EDGE);
    g.m_280509_(px + nav + 6, py + 42, px + nav + 7, py + ph - 53, CrystalTheme.withAlpha(
        0xFFFFFFFF, 18));
    g.m_280056_(f_96547_, "CRYSTAL", px + 14, py + 12, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
    g.m_280056_(f_96547_, "CHAOS", px + 14 + f_96547_.m_92895_("CRYSTAL "), py + 12, CrystalTheme.rgb(CrystalTheme.ACCENT), false);
    // The status pill shows the round phase, or Lobby when idle, and the online count once state
    // has arrived.
    String phase = state == null ? "Connecting" : state.active() ? pretty(state.phase()) : "Lobby";
    String status = phase + (state == null ? "" :
        "  ·  " + state.players() + " online");
    int pill = f_96547_.m_92895_(status) + 18;
    int pillY = py + 25;
    Glass.rounded(g, px + 14, pillY, pill, 13, 6, 0x33FFFFFF);
    // Dot colour follows the same three cases: no state, live round, lobby.
    int dot = state == null ? CrystalTheme.WARNING : state.active() ? CrystalTheme.DANGER : CrystalTheme.SUCCESS;
    Glass.rounded(g, px + 19, pillY + 4, 5, 5, 2, dot);
    g.m_280056_(f_96547_, status, px + 28, pillY + 3, CrystalTheme.rgb(CrystalTheme.TEXT), false);
    String heading = setupHeading();
    if (!heading.isEmpty()) {
      g.m_280056_(f_96547_, heading, cx, cy - 12, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
    }
    // Text branches mirror widgets(), except that a live Play tab is checked first.
    if (state != null && state.active() && tab == 0) {
      g.m_280588_(cx, cy, cx + cw, cy + ch - 24);
      // Draws one page of summary lines at 9-pixel steps, starting at line page * activePerPage.
      for (int i = 0; i < activePerPage && page * activePerPage + i < activeLines.size(); i++) {
        g.m_280649_(f_96547_, activeLines.get(page * activePerPage + i), cx, cy + i * 9,
            CrystalTheme.rgb(CrystalTheme.TEXT), false);
      }
      g.m_280618_();
    } else if (confirmStart && state != null) {
      g.m_280056_(f_96547_, "Review this round", cx, cy, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
      int rowY = cy + 18;
      // Copied into a mutable list because reviewRows returns List.of; index 1 is the arena row.
      List<String> review = new ArrayList<>(reviewRows(state.settings()));
      if (!state.battlefield().isEmpty()) {
        // Prefer the actual battlefield over the configured arena.
        review.set(1, state.battlefield() + " / Radius " + state.battlefieldRadius());
      }
      for (String row : review) {
        for (FormattedCharSequence line
            : f_96547_.m_92923_(Component.m_237113_(row), cw)) {
          g.m_280649_(f_96547_, line, cx, rowY, CrystalTheme.rgb(CrystalTheme.TEXT), false);
          // Each wrapped line advances 9 pixels, and each row adds a 3-pixel gap.
          rowY += 9;
        }
        rowY += 3;
      }
    } else if (savingPreset || deletingPreset != null) {
      g.m_280056_(f_96547_, savingPreset ? "Name your setup" : "Delete this preset?",
          cx, cy + 2, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
      if (deletingPreset != null) {
        g.m_280554_(f_96547_, Component.m_237113_(deletingPreset
                + " will be removed. Your active setup stays selected."),
            cx, cy + 20, cw, CrystalTheme.rgb(CrystalTheme.TEXT));
      }
    } else if (editing != null) {
      g.m_280056_(f_96547_, label(editing), cx, cy + 2, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
      if (ch > 130) {
        g.m_280554_(f_96547_, Component.m_237113_(hint(editing)), cx, cy + ch - 53, cw,
            CrystalTheme.rgb(CrystalTheme.TEXT_MUTED));
      }
    } else if (tab == 4) {
      // The Guide tab's page comes from pager(3) in widgets(), so pages 0, 1 and 2 each show one
      // text.
      String help = switch (page) {
        case 0 -> "LOOT. CLASH. REPEAT.\n\nChoose a mode, arena and rules. Get everyone online, then review and start. Open this dashboard with Right Shift or /chaosgui.";
        case 1 -> "MAKE IT YOUR ROUND\n\nLooting deaths keep gear. Battle deaths drop gear and let you spectate. Presets are quick starting points. Commands still work: /chaos help.";
        default -> "CRYSTAL CHAOS\n\nCreated by Fernwick\nDiscord: @fernwick\n\nBuilt for small groups, wild discoveries and unforgettable rounds. Play solo, LAN or on your own Forge server.";
      };
      g.m_280588_(cx, cy, cx + cw, cy + ch);
      g.m_280554_(f_96547_, Component.m_237113_(help), cx, cy, cw, CrystalTheme.rgb(CrystalTheme.TEXT));
      g.m_280618_();
    }
    g.m_280509_(cx, py + ph - 53, px + pw - 12, py + ph - 52, CrystalTheme.DIVIDER);
    if (!confirmStart && state != null) {
      // Leaves 120 pixels for the action buttons, but never less than 20 pixels of text.
      int room = Math.max(20, cw - 120);
      // A live round shows remaining time as m:ss, e.g. 125 seconds becomes "2:05 left"; the lobby
      // shows loot minutes and roll multiplier.
      String summary = state.active()
          ? state.remainingSeconds() > 0
              ? state.remainingSeconds() / 60 + ":"
                  + String.format(Locale.ROOT, "%02d", state.remainingSeconds() % 60)
                  + " left"
              : "Round active"
          : state.settings().lootMinutes() + "m / "
              + state.settings().lootRollMultiplier() + "x loot";
      // Truncate so the summary stays clear of the action buttons.
      g.m_280056_(f_96547_, fitLine(summary, room), this.cx, py + ph - 42,
          CrystalTheme.rgb(CrystalTheme.TEXT), false);
    }
    int feedbackWidth = pw - 26;
    g.m_280056_(f_96547_, fitLine(localFeedback, feedbackWidth), px + 13, py + ph - 13,
        CrystalTheme.rgb(CrystalTheme.TEXT_MUTED), false);
    if (f_96543_ >= 560) {
      // Skip the credit on narrow windows where it would overlap.
      String credit = "Created by Fernwick";
      g.m_280056_(f_96547_, credit, px + pw - 74 - f_96547_.m_92895_(credit), py + 15,
          CrystalTheme.rgb(CrystalTheme.TEXT_MUTED), false);
    }
    // Rule labels are drawn before the widgets, so widgets paint over them.
    for (int i = 0; i < ruleLabelAt.size(); i++) {
      g.m_280056_(f_96547_, ruleLabelText.get(i), ruleLabelAt.get(i)[0], ruleLabelAt.get(i)[1],
          CrystalTheme.rgb(CrystalTheme.TEXT), false);
    }
    super.m_88315_(g, mouseX, mouseY, partial);
    // Open dropdowns paint after every widget so a lower card cannot hide choices.
    dropdowns.forEach(dropdown -> dropdown.renderOverlay(g, mouseX, mouseY));
  }

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    // An open list is modal so its option never toggles the widget behind it.
    for (Dropdown dropdown : dropdowns) {
      if (dropdown.overlayClicked(mouseX, mouseY)) return true;
    }
    // The normal dispatch may toggle a dropdown open, which the loop below checks.
    boolean handled = super.m_6375_(mouseX, mouseY, button);
    // Keep only the dropdown that was just opened open.
    Dropdown opened = null;
    for (Dropdown dropdown : dropdowns) {
      if (dropdown.isOpen() && dropdown.m_5953_(mouseX, mouseY)) opened = dropdown;
    }
    if (opened != null) {
      for (Dropdown dropdown : dropdowns) {
        if (dropdown != opened) dropdown.close();
      }
    }
    return handled;
  }

  private static List<String> reviewRows(HostSettings s) {
    // Any mode other than the first two reads as Lucky Block Chaos.
    String mode = switch (s.mode()) {
      case "structures" -> "Chest Rush";
      case "randomblocks" -> "Block Roulette";
      default -> "Lucky Block Chaos";
    };
    // Team size 0 means random teams; 4 and up read as squads.
    String teams = switch (s.teamSize()) {
      case 0 -> "Random teams"; case 1 -> "Solo"; case 2 -> "Duos";
      case 3 -> "Trios"; default -> "Squads";
    };
    String mutator = switch (s.mutator()) {
      case "off" -> "No mutator";
      case "night" -> "Night battle";
      case "lowgravity" -> "Low gravity";
      case "random" -> "Random mutator";
      default -> pretty(s.mutator());
    };
    // Always six rows in this order; render replaces row 1 with the real battlefield when one is
    // known.
    return List.of(mode + " / " + teams,
        ArenaKind.parse(s.arena()).title() + " / Radius " + s.arenaRadius(),
        s.worldLabel() + " / " + mutator,
        s.lootMinutes() + "m loot / " + s.battleMinutes() + "m battle / "
            + s.lootRollMultiplier() + "x rolls",
        "Start " + s.countdownSeconds() + "s / Protection "
            + s.protectionSeconds() + "s / Damage " + s.battleDamagePercent() + "%",
        s.supplyDropsEnabled()
            ? "Supply drops every " + s.supplyDropIntervalMinutes() + "m"
            : "Supply drops off / Interval " + s.supplyDropIntervalMinutes() + "m");
  }

  /**
   * Text that fits is returned as is; otherwise it is cut to the width minus "..." and the
   * ellipsis appended, and a width narrower than "..." yields a clipped ellipsis.
   */
  private String fitLine(String text, int width) {
    if (f_96547_.m_92895_(text) <= width) return text;
    String suffix = "...";
    if (width < f_96547_.m_92895_(suffix)) {
      return f_96547_.m_92834_(suffix, Math.max(0, width));
    }
    return f_96547_.m_92834_(text, width - f_96547_.m_92895_(suffix))
        .stripTrailing() + suffix;
  }

  /**
   * Named presets get fixed labels; any other value gets its first letter capitalised and
   * underscores replaced by spaces, so "low_gravity" becomes "Low gravity".
   */
  private static String pretty(String value) {
    return switch (value) {
      case "chestduos" -> "Chest Duos / 10 min";
      case "speedduos" -> "Speed Duos / 5 min / 2x";
      case "chaosduos" -> "Lucky Chaos Duos";
      case "freeforall" -> "Free for all / solo teams";
      default -> Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('_', ' ');
    };
  }

  /**
   * Unknown keys fall back to the raw key.
   */
  private static String label(String key) {
    return switch (key) {
      case "teams" -> "Teams";
      case "world" -> "Loot world";
      case "loot" -> "Loot time";
      case "lootboost" -> "Loot rolls";
      case "battle" -> "Battle time";
      case "damage" -> "Battle damage";
      case "radius" -> "Arena radius";
      case "mutator" -> "Mutator";
      case "drops" -> "Supply drops";
      case "dropinterval" -> "Drop interval";
      case "countdown" -> "Start countdown";
      case "protection" -> "Battle protection";
      case "border" -> "Battle border";
      default -> key;
    };
  }

  /**
   * Appends a unit for numeric rules, e.g. ("loot", "10") gives "10 min"; border shows Shrinks
   * only for "on" and Fixed for anything else.
   */
  private static String display(String key, String value) {
    return switch (key) {
      case "loot", "battle", "dropinterval" -> value + " min";
      case "countdown", "protection" -> value + " sec";
      case "radius" -> value + " blocks";
      case "lootboost" -> value + "x";
      case "damage" -> value + "%";
      case "border" -> "on".equals(value) ? "Shrinks" : "Fixed";
      default -> pretty(value);
    };
  }

  /**
   * Keys without their own text, such as mutator, get the general note.
   */
  private static String hint(String key) {
    return switch (key) {
      case "loot" -> "1-180 minutes of exploration before the battlefield.";
      case "battle" -> "1-60 minutes before a timed battle ends.";
      case "damage" -> "Player-versus-player battle hits: 200% by default. Armor, shields and totems still work. 30 starting hearts. No boost while looting.";
      case "radius" -> "32-64 blocks. 40 is a compact starting point for four players.";
      case "countdown" -> "3-60 seconds before looting begins.";
      case "protection" -> "0-30 seconds to get ready at the battlefield.";
      case "dropinterval" -> "2-30 minutes between announced supply drops.";
      case "drops" -> "Combat supply crates during looting. Chest Rush and Lucky Block Chaos only; Block Roulette never has them.";
      case "border" -> "Shrinks: the battle border tightens in three warned stages paced to the battle timer, ending on a safe final ring.";
      case "lootboost" -> "More container rolls with the same rarity odds. Random blocks and mobs always drop one item.";
      case "world" -> "Fresh unused regions with custom cave ores and clear daylight.";
      case "teams" -> "Duos fit four players. Teams are shuffled when the round starts.";
      default -> "Applies to the next round. Save your setup from Presets.";
    };
  }
}
