// Stand-in for the OM SDK's ScriptInjector class (not the real SDK): puts the script text into the HTML in a <script> tag,
// right after the opening <head> tag when there is one, otherwise at the start.
package com.iab.omid.library.mobilityware;

import java.util.Locale;

public final class ScriptInjector
{
    private ScriptInjector() {}

    public static String injectScriptContentIntoHtml( String scriptContent, String html )
    {
        if ( scriptContent == null || scriptContent.isEmpty() )
            throw new IllegalArgumentException( "Script content is empty" );
        if ( html == null )
            throw new IllegalArgumentException( "HTML is null" );
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int head = html.toLowerCase( Locale.US ).indexOf( "<head" );
        int end = head < 0 ? -1 : html.indexOf( '>', head );
        if ( end < 0 )
            return tag + html;
        return html.substring( 0, end + 1 ) + tag + html.substring( end + 1 );
    }
}
