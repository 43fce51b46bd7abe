/*
 * Downloads every enabled RSS feed stored in the database and turns each entry into a news item,
 * saving it through the database manager. Each entry's title, category, link, description and
 * publication date are read from the XML. The description is stripped to plain text, a full-size
 * image link is looked up for one feed name, and the icon URL is probed over the network. After
 * all feeds are processed, one refresh event carries the count of newly added items.
 */
package com.larvalabs.flow.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.DataRefreshedEvent;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.model.RSSFeed;
import com.larvalabs.flow.theme.ThemeUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.parser.XmlTreeBuilder;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class UpdateNewsJob extends Job{

    Context context;
    AppSettings appSettings;
    /**
     * This format expects a numeric zone offset such as "+0000". The next format accepts a zone
     * name such as "GMT" instead.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private SimpleDateFormat dateFormatterZone = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);


    public UpdateNewsJob(Context context) {
        super(new Params(1).requireNetwork());
        this.context = context;
    }

    /**
     * The group id makes the queue run this job in order with other jobs of the same group, and it
     * makes the refresh event report that a group was present.
     */
    public UpdateNewsJob(Context context, String groupId) {
        super(new Params(1).requireNetwork().groupBy(groupId));
        this.context = context;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        updateNewsData();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    private int updateNewsData(){
        int postsAdded = 0;
        // Settings are read fresh on each run, so post-type toggles changed since the job was
        // queued still apply.
        List<RSSFeed> feeds = DatabaseManager.getInstance().getAllRssFeeds();
        appSettings = new AppSettings(context);
        for (RSSFeed feed : feeds) {
            if (feed.isEnabled()) {
                String feedURL = feed.getUrl();
                Util.log(feedURL);
                Uri uri = Uri.parse(feedURL);
                // Scheme, "://" and host plus a trailing slash, with the path and query dropped.
                // This is the base used for the icon lookups.
                String parentDomain = uri.getScheme() + "://" + uri.getHost() + "/";

                Document doc;
                try{
                    // The host's first label after an optional "www.", e.g. "reddit" or "news".
                    String feedName = uri.getHost().replaceFirst("^www\\.", "").split("\\.")[0];

                    // The response is parsed as XML whatever its content type, so tags such as
                    // link and pubDate keep their text instead of being treated as HTML.
                    doc = Jsoup.connect(feedURL).ignoreContentType(true).parser(new Parser(new XmlTreeBuilder())).get();
                    Elements items = doc.getElementsByTag("item");

                    for(Element section:items){
                        // html() joins the inner markup of every matching element, so an entry
                        // with two titles yields both. An entry with none yields an empty string.
                        String itemTitle = StringEscapeUtils.unescapeHtml4(section.getElementsByTag("title").html());

                        String itemCategory = section.getElementsByTag("category").html();

                        String itemLink = section.getElementsByTag("link").html();

                        Elements itemDescription = section.getElementsByTag("description");
                        String imgURL = "";
                        // Only entries of a feed whose name equals "reddit", ignoring case, get an
                        // image search. All others keep an empty URL and can only become text
                        // posts.
                        if(feedName.equalsIgnoreCase("reddit"))
                            imgURL = findFullSizeImage(itemDescription);
                        String itemDescriptionFormatted = formatDescription(itemDescription);

                        String itemPubDate = section.getElementsByTag("pubDate").html();

                        //Parse date
                        Date postDate;
                        try {
                            if(feedName.equalsIgnoreCase("NY Times"))
                                postDate = dateFormatterZone.parse(itemPubDate);
                            else
                                postDate = dateFormatter.parse(itemPubDate);
                            Util.log("Parsed date: " + postDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable or missing date falls back to the time of the run, so
                            // the entry is still saved.
                            postDate = new Date();
                        }

                        // A photo post needs a found image and photo posts enabled. Otherwise the
                        // entry becomes a text post with no image if text posts are enabled. With
                        // neither, the entry is skipped.
                        if(imgURL != null && !imgURL.isEmpty() && appSettings.isPostTypeEnabled(DataService.DataType.NEWS, ThemeUtils.PostType.PHOTO)){
                            // The id is feed name plus the entry's link, so entries sharing a
                            // pubDate, or without one, stay apart.
                            Item item = new Item(DataService.DataType.NEWS, feedName+itemLink, ThemeUtils.PostType.PHOTO,
                                    itemLink, imgURL, formatByCategory(feedName, itemCategory), getIconURL(parentDomain),
                                    itemTitle + "\n\n" + itemDescriptionFormatted,
                                    postDate);
                            // addOrUpdateItem's added value is summed, so postsAdded counts items
                            // that were newly added.
                            postsAdded += DatabaseManager.getInstance().addOrUpdateItem(item).added;
                        }else if(appSettings.isPostTypeEnabled(DataService.DataType.NEWS, ThemeUtils.PostType.TEXT)){
                            Item item = new Item(DataService.DataType.NEWS, feedName+itemLink, ThemeUtils.PostType.TEXT,
                                    itemLink, null, formatByCategory(feedName, itemCategory), getIconURL(parentDomain),
                                    itemTitle + "\n\n" + itemDescriptionFormatted,
                                    postDate);
                            postsAdded += DatabaseManager.getInstance().addOrUpdateItem(item).added;
                        }

                    }
                } catch (IOException e) {
                    // A feed that fails to download or parse is logged and skipped. The remaining
                    // feeds still run, and the event below is still posted.
                    e.printStackTrace();
                }
            }
        }
        // This event is posted even when nothing was added. The last argument is true only when
        // the job was queued with a group id.
        EventBus.getDefault().post(new DataRefreshedEvent(DataService.DataType.NEWS, postsAdded, getRunGroupId() != null));
        return postsAdded;
    }


    private String findFullSizeImage(Elements description){
        // The description is unescaped before parsing because its markup arrives as escaped text
        // inside the XML.
        Elements links = Jsoup.parse(StringEscapeUtils.unescapeHtml4(description.html())).getElementsByTag("a");
        for(Element link:links){
            String linkHref = link.attr("href");
            Bitmap image = getBitmap(linkHref);
            // Each href is downloaded and decoded before the text test. A link qualifies only if
            // its anchor text contains "link" and the bytes decode to a bitmap. The first such
            // href wins.
            if(link.html().contains("link") && image != null){
                return linkHref;
            }
        }
        // An empty string tells the caller no image was found, which turns the entry into a text
        // post.
        return "";
    }

    private String formatDescription(Elements description){
        Document html = Jsoup.parse(StringEscapeUtils.unescapeHtml4(description.html()));
        Elements links = html.select("a");
        for(Element link: links){
            // Anchors whose inner markup contains "link" are dropped, so their labels do not
            // appear in the description text.
            if(link.html().contains("link"))
                link.remove();
        }
        // A cleaner with an empty whitelist removes every tag and keeps only text.
        html = new Cleaner(Whitelist.none()).clean(html);
        html.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        String s = html.body().html();
        // After xhtml-mode output, the XML entities and then the HTML entities are unescaped to
        // get plain characters. The result is passed to Util.ellipsize with a limit of 800.
        s = StringEscapeUtils.unescapeXml(s);
        s = Util.ellipsize(StringEscapeUtils.unescapeHtml4( s ), 800);

        return s;
    }

    private String formatByCategory(String feedName, String category){
        String cat = StringEscapeUtils.unescapeHtml4(category);
        int breakPos;
        // The category is cut at the first space, '.', '|', ',' or '='. For example, "Politics,
        // World" breaks at the comma at index 8, so it gives "Politics" and the result is feedName
        // + ": Politics". With no break character the whole category is kept, and an empty
        // category returns only the feed name.
        if(!category.isEmpty()){
            breakPos = cat.length();
            for(int i=0; i< cat.length(); i++){
                if(cat.charAt(i) == ' ' || cat.charAt(i) == '.' || cat.charAt(i) == '|' || cat.charAt(i) == ',' || cat.charAt(i) == '='){
                    breakPos = i;
                    break;
                }

            }
            cat = cat.substring(0,breakPos);
            return feedName+": "+cat;
        }
        return feedName;

    }

    private String getIconURL(String parentDomain){
        Util.log("******"+parentDomain);
        try{
            // The first candidate is apple-touch-icon.png, chosen only if it downloads and decodes
            // as a bitmap. Otherwise favicon.ico is returned without being checked.
            Bitmap bitmap =getBitmap(parentDomain+"apple-touch-icon.png");
            if(bitmap!=null)
                return parentDomain+"apple-touch-icon.png";
            else
                return parentDomain+"favicon.ico";
        } catch (Exception e) {
            return parentDomain+"favicon.ico";
        }


    }
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        try {
            // The URL's content is read as a stream and decoded by BitmapFactory, which returns
            // null for bytes it cannot decode.
            InputStream is = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            // Any failure, whether a bad URL, a network error or a failed cast, yields null, so
            // callers treat errors and non-images the same way.
            bitmap = null;
        }
        return bitmap;
    }
}
