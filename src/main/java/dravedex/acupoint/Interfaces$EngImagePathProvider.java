package dravedex.acupoint;

import model.AcupointItem;

import ui.menu.TitleProvider;

import java.util.Locale;

public class Interfaces$EngImagePathProvider implements TitleProvider
{
	@Override
	public String getTitle(AcupointItem item)
	{
		// Items under a parent with id below 10000 use the standard code: stdCode "X1" gives
		// "imgs/X1.jpg.webp.myimage".
		boolean acupointMode = (item.parent != null && item.parent.id < 10000);
		return String.format(Locale.ENGLISH, "%s%s%s", "imgs/", acupointMode ? item.stdCode : item.name, ".jpg.webp.myimage");
	}
}
