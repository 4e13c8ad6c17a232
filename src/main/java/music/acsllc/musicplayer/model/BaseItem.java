/*
 * Gives each list item one mutable section title, null until setSectionTitle runs, returned by
 * getSection.
 */
package music.acsllc.musicplayer.model;

import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

public abstract class BaseItem implements IndexItem
{
	private String sortName = null;

	@Override
	public String getSection()
	{
		return sortName;
	}

	@Override
	public void setSectionTitle(String sectionName)
	{
		this.sortName = sectionName;
	}
}
