/*
 * Reads a world file that ships among the program's resources, such as "/phy/lvl41.phy".
 */
package unnamed;

public final class TrackFileReader extends Reader {
  public TrackFileReader(String resource) {
    super(TrackFileReader.class.getResourceAsStream(resource));
  }
}
