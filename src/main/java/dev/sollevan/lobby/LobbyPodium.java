package dev.sollevan.lobby;

import java.util.ArrayList;
import java.util.List;

/** Lobby podium geometry. */
public final class LobbyPodium {
  public static final int PLACES = 5;
  public static final int SPACING = 4;
  public static final int FLOOR_Y = 99;
  public static final int PODIUM_Z = 14;
  public static final int CHAMPION_HEIGHT = 3;

  public record Place(int rank, int x, int y, int z, int height, float yaw) {
    /** Feet resting on the raised pedestal. */
    public double standY() { return y + height; }
    /** Height of the name line. */
    public double nameY() { return standY() + 2.35D; }
    /** Height of the stats line, just below the name. */
    public double statsY() { return standY() + 2.05D; }
    public double centreX() { return x + 0.5D; }
    public double centreZ() { return z + 0.5D; }
  }

  private LobbyPodium() {}

  /** Generates at most five best-to-worst places; the championship is always exactly on the centre. */
  public static List<Place> layout(int entrants) {
    int places = Math.max(0, Math.min(PLACES, entrants));
    List<Place> podium = new ArrayList<>();
    for (int rank = 1; rank <= places; rank++) {
      int offset = sideOffset(rank);
      int x = offset * SPACING;
      // Each step away from the centre moves one block further along Z and one block lower.
      int z = PODIUM_Z + Math.abs(offset);
      int height = Math.max(1, CHAMPION_HEIGHT - Math.abs(offset));
      // Side places are turned slightly.
      float yaw = offset * 8.0F;
      podium.add(new Place(rank, x, FLOOR_Y, z, height, yaw));
    }
    return List.copyOf(podium);
  }

  /** 1 is centre; 2, 3, 4 then 5 alternate left and right. */
  public static int sideOffset(int rank) {
    if (rank < 1 || rank > PLACES) throw new IllegalArgumentException("Podium has 5 places");
    return switch (rank) {
      case 1 -> 0;
      case 2 -> -1;
      case 3 -> 1;
      case 4 -> -2;
      default -> 2;
    };
  }

  /** One summary line: wins, kills, K/D and rounds played. */
  public static String record(long wins, long kills, long deaths, long rounds) {
    String kd = deaths == 0L
        ? (kills == 0L ? "0.00" : String.format("%.2f", (double) kills))
        : String.format("%.2f", (double) kills / deaths);
    return wins + (wins == 1L ? " win" : " wins") + " · "
        + kills + " kills · " + kd
        + " K/D · " + rounds + " played";
  }

  /** True when the position lies in a podium column or the space just above it. */
  public static boolean occupies(int x, int y, int z) {
    for (Place place : layout(PLACES)) {
      if (x == place.x() && z == place.z() && y >= place.y() && y <= place.y() + place.height() + 2) {
        return true;
      }
    }
    return false;
  }
}
