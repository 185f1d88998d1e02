package dev.sollevan.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits §-coded menu text into runs of one style each, with no Minecraft types.
 */
public final class LegacyText
{
	/**
	 * @param colour the colour code ({@code 0-9}, {@code a-f}), or {@code 0} when uncoloured.
	 */
	public record Run(String text, char colour, boolean bold, boolean italic, boolean underlined,
		boolean strikethrough, boolean obfuscated)
	{
		public boolean coloured()
		{
			return colour != 0;
		}
	}

	private LegacyText()
	{
	}

	/** Colour codes reset the formats, {@code §r} resets everything, unknown codes are dropped. */
	public static List<Run> parse(final String text)
	{
		final List<Run> runs = new ArrayList<>();
		if (text == null || text.isEmpty())
		{
			return runs;
		}
		final StringBuilder pending = new StringBuilder();
		char colour = 0;
		boolean bold = false;
		boolean italic = false;
		boolean underlined = false;
		boolean strikethrough = false;
		boolean obfuscated = false;
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if (c != '\u00a7')
			{
				pending.append(c);
				continue;
			}
			if (pending.length() > 0)
			{
				runs.add(new Run(pending.toString(), colour, bold, italic, underlined, strikethrough, obfuscated));
				pending.setLength(0);
			}
			if (++i == text.length())
			{
				break;
			}
			final char code = Character.toLowerCase(text.charAt(i));
			switch (code)
			{
				case 'k' -> obfuscated = true;
				case 'l' -> bold = true;
				case 'm' -> strikethrough = true;
				case 'n' -> underlined = true;
				case 'o' -> italic = true;
				default ->
				{
					if ("0123456789abcdefr".indexOf(code) >= 0)
					{
						colour = code == 'r' ? 0 : code;
						bold = italic = underlined = strikethrough = obfuscated = false;
					}
				}
			}
		}
		if (pending.length() > 0)
		{
			runs.add(new Run(pending.toString(), colour, bold, italic, underlined, strikethrough, obfuscated));
		}
		return runs;
	}
}
