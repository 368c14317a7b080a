/*
 * Fetches the services list from the content API and parses it into Content, a list of Element
 * entries. The constructor sets up the GET request and its parser. fetchServices then sets the
 * path and runs the default fetch, whose result the superclass can return later through
 * getDefaultCached.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.List;

import parser.JsonResponseParser;

public class AllServices extends SessionOperationModel {

    /**
     * Adapts a list entry to Services.ElementAccess: the JSON "text" field serves as the title,
     * and getSubItems returns null, so these entries have no sub-items.
     */
    public static class Element implements Services.ElementAccess {
        @JsonProperty("name")
        private String mName;
        @JsonProperty("text")
        private String mText;

        public String getName() {
            return mName;
        }

        @Override
        public String getTitle() {
            return mText;
        }

        @Override
        public List<Services.Element> getSubItems() {
            return null;
        }
    }

    public static class Content {
        @JsonProperty("elements")
        private List<Element> mElements;

        public List<Element> getElements() {
            return mElements;
        }
    }

    public AllServices() {
        super(Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser(Content.class));
    }

    /**
     * The path is set here rather than in the constructor, then fetchDefault runs with no cache
     * key argument.
     */
    public OperationCacheEntry fetchServices() {
        setUrl("content-api/elements/services-list/services");
        return fetchDefault();
    }

    @Override
    public Object getDefaultCached() {
        return super.getDefaultCached();
    }

}
