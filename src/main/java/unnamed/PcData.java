package unnamed;

/**
 * The player's own record: money, bags, pets, skills and the other values the login data and the
 * server's player records fill (GameMain.player).
 */
public final class PcData {
}
