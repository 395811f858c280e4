/*
 * Collects the parts of a notification heading through chained setters and renders them as HTML.
 * The output is an optional breadcrumb line of project and space joined by " > ", then a one-row
 * table with an optional icon cell and a bold title, linked when a link hash is set. Only the
 * title is required; render checks for it before writing anything.
 */
package com.cydevia.alm.tracker.web.internal.server.notifications;

import com.cydevia.portal.server.HTMLBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationTitle {
    
    @Nullable
    private String iconUrl;
    
    @Nullable
    private String iconTooltip;
    
    @Nullable
    private String title;

    @Nullable
    private String linkHash;

    @NotNull
    private List <String> levels = new ArrayList<String>();

    @NotNull
    public NotificationTitle setIcon( @NotNull String iconUrl, @Nullable String iconTooltip ) {
        this.iconUrl = iconUrl;
        this.iconTooltip = iconTooltip;
        return this;
    }

    @NotNull
    public NotificationTitle setTitle( @NotNull String title )
    {
        this.title = title;
        return this;
    }

    @NotNull
    public NotificationTitle setProjectAndSpace( @Nullable String projectName, @Nullable String spaceName )
    {
        // Replaces any earlier levels, and null names are skipped: (null, "Space") gives just
        // "Space".
        levels.clear();
        if ( projectName != null )
        {
            levels.add( projectName );
        }
        if ( spaceName != null )
        {
            levels.add( spaceName );
        }
        return this;
    }

    @NotNull
    public NotificationTitle setLinkHash( @NotNull String linkHash )
    {
        this.linkHash = linkHash;
        return this;
    }

    public void render( @NotNull HTMLBuilder builder )
    {
        // Nothing has been written to the builder when this throws, since the check comes first.
        if ( title == null )
            throw new IllegalStateException( "title is not set" );
        
        if ( !levels.isEmpty() )
        {
            builder.appendElementStart( "div", null, "padding-bottom: 5px;", null );
            {
                for ( Iterator<String> iter = levels.iterator(); iter.hasNext(); )
                {
                    String level = iter.next();
                    
                    builder.appendText( level );
                    // The separator goes only between parts, so ["P", "S"] renders as "P > S".
                    if ( iter.hasNext() )
                    {
                        builder.appendText( " > " );
                    }
                }
            }
            builder.appendElementEnd( "div" );
        }

        builder.appendTable( "0", "0", null, null );
        {
            builder.appendElementStart( "tr", null, null, null );
            {
                if ( iconUrl != null )
                {
                    builder.appendElementStart( "td", null, null, null );
                    builder.appendImage( iconUrl,  null, "padding-right: 5px;", iconTooltip != null ? iconTooltip : null );
                    builder.appendElementEnd( "td" );
                }

                builder.appendElementStart( "td", null, null, null );
                {
                    if ( linkHash != null )
                    {
                        // The hash is prefixed with # and the link opens in a new window.
                        builder.appendHyperlinkStart( "#" + linkHash, "_blank", null, null );
                    }

                    builder.appendElementStart( "span", null, "font-size:20px;font-weight:bold", null );
                    builder.appendText( title );
                    builder.appendElementEnd( "span" );

                    if ( linkHash != null )
                    {
                        builder.appendElementEnd( "a" );
                    }
                }

                // Closes the title cell, the row and the table in one raw string; the tr and td
                // opened above have no matching appendElementEnd calls.
                builder.appendHTML( "</td></tr></table>" );
            }
        }
    }
}
