/*
 * Loads a city's reservation grid content as JSON through a cached GET, then fills in missing
 * sub-item icons from their parent element. loadContent builds the URL from the city's action name
 * and keys the fetch by the city's code. Services calls it as one half of its combined request.
 */
package fi.solrato.mobiili.android.reservation.requests;

import api.HttpMethod;

import parser.JsonResponseParser;
import app.util.StringUtils;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

public class ServiceContentRequest extends SessionOperationModel  {

    public ServiceContentRequest() {
        super(OperationModel.Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser<>(
                Services.Content.class));
    }

    public OperationCacheEntry loadContent(Cities.Element city) {
        setUrl("content-api/elements/reservation-private-grid/" + city.getActionName());
        return fetch(city.getCode());
    }

    /**
     * sub-items without an icon take the icon of their parent element
     */
    @Override
    protected void onSuccess(Object response) {
        // Responses of any other type are left untouched, and null element or sub-item lists are
        // skipped.
        if (response instanceof Services.Content) {
            Services.Content content = (Services.Content) response;
            if (content.getElements() != null) {
                for (Services.Element main : content.getElements()) {
                    if (main.getSubItems() != null) {
                        for (Services.Element item : main.getSubItems()) {
                            // A sub-item whose icon counts as empty takes its parent's icon, for
                            // example parent "p.png" and child "" become "p.png". An icon that is
                            // already set is kept.
                            if (StringUtils.isEmpty(item.mIcon)) {
                                item.mIcon = main.mIcon;
                            }
                        }
                    }
                }
            }
        }
    }
}
