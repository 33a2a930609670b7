package cz.dorvezo.theme;

/**
 * A view told when the stylesheet has been applied to it and to all of its children.
 */
public interface OnThemedListener
{
	void onThemed();
}
