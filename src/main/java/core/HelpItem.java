package core;

/** An entry of the help menu and the work it does. */
public class HelpItem {
	public final String title;
	public final String text;
	public final int icon;
	public final Runnable action;
	public final int color;

	public HelpItem(String title, String text, int icon, Runnable action, int color) {
		this.title = title;
		this.text = text;
		this.icon = icon;
		this.action = action;
		this.color = color;
	}
}
