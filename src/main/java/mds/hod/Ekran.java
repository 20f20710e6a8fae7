/*
 * Names app screens, each with the relative path segment it maps to.
 */
package mds.hod;

enum Ekran {
    ENTER(""),
    HOME("players/"),
    QUEST("dungeons/"),
    CASTLE("castle/"),
    ARENA("challenge/"),
    RANKING("rankings/");
    public final String path;
    private Ekran(String path) {
	this.path = path;
    }
}
