package mellevex.layout;

import mellevex.layout.datasource.NotifyDataSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A layout: an HTML template whose ${NAME} placeholders are filled from a data source. */
public class LayoutRoot
{
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\$\\{(\\w+)\\}" );
    private final String m_template;

    public LayoutRoot( String template )
    {
        m_template = template;
    }

    public String getHtml( String prefix, LayoutPart part, NotifyDataSource data )
    {
        return PLACEHOLDER.matcher( m_template ).replaceAll( m -> Matcher.quoteReplacement( data.getValue( m.group( 1 ) ) ) );
    }
}
