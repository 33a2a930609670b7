package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.dorvezo.ali.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Inflates menus with the titles taken from the context's resources, and so from the strings
 * loader: the platform inflater reads them from the compiled menu directly.
 */
public class MenuInflaterWrapper extends MenuInflater
{
	private static final Log LOG = Theme.createLog(MenuInflaterWrapper.class);
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Context mContext;
	private final MenuInflater mInflater;

	public MenuInflaterWrapper(Context context, MenuInflater inflater)
	{
		super(context);
		mContext = context;
		mInflater = inflater;
	}

	/**
	 * Items without an id or without a title resource keep what the wrapped inflater gave them.
	 */
	@Override
	public void inflate(int menuRes, Menu menu)
	{
		mInflater.inflate(menuRes, menu);

		Resources resources = mContext.getResources();
		try (XmlResourceParser parser = resources.getLayout(menuRes))
		{
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
					continue;

				int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
				int title = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
				MenuItem item = id != 0 && title != 0 ? menu.findItem(id) : null;
				if (item != null)
					item.setTitle(resources.getText(title));
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			LOG.error("Failed to read menu titles: %s", e);
		}
	}
}
