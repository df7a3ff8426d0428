package com.dranedor.plextile.util;

/**
 * Escapes text for the Textile parser and turns numeric character references back into
 * characters before the text reaches iText.
 */
public class HTMLFilter {

	/**
	 * Writes line feeds, carriage returns and every character beyond ASCII as "&#N;".
	 */
	public static String convertString(String in)
	{
		StringBuffer out = new StringBuffer(in.length());
		
		for (int i=0;i<in.length();)
		{
			int c = in.codePointAt(i);
			
			if (c=='\n'||c=='\r'||c>127)
				out.append("&#").append(c).append(';');
			else
				out.append((char)c);
			
			i+=Character.charCount(c);
		}
		return out.toString();
	}
	
	/**
	 * Escapes the four characters that are special in HTML as their named entities.
	 */
	public static String filter(String in)
	{
		StringBuffer out = new StringBuffer(in.length()+50);
		
		for (int i=0;i<in.length();i++)
		{
			char c = in.charAt(i);
			
			if (c=='&')
				out.append("&amp;");
			else
			if (c=='<')
				out.append("&lt;");
			else
			if (c=='>')
				out.append("&gt;");
			else
			if (c=='"')
				out.append("&quot;");
			else
				out.append(c);
		}
		return out.toString();
	}
	
	/**
	 * Turns each numeric character reference "&#N;" back into its character. A reference that
	 * names no character is kept as it is.
	 */
	public static String reconvertString(String in)
	{
		StringBuffer out = new StringBuffer(in.length());
		
		for (int i=0;i<in.length();i++)
		{
			int end = -1;
			
			if (in.startsWith("&#",i))
				end = in.indexOf(';',i);
			
			if (end>i+2&&end<=i+9&&in.substring(i+2,end).matches("[0-9]+"))
			{
				int c = Integer.parseInt(in.substring(i+2,end));
				
				if (Character.isValidCodePoint(c))
				{
					out.appendCodePoint(c);
					i = end;
					continue;
				}
			}
			out.append(in.charAt(i));
		}
		return out.toString();
	}
}
