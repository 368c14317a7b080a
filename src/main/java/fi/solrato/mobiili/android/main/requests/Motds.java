/*
 * Network request that fetches the message-of-the-day list with a GET to a content path and parses
 * the JSON reply into Motd objects. The instance initializer sets the timeout, method and parser
 * after the super call and before the constructor body runs. The constructor passes the cache and
 * language-change reset flags. requestMotds sets the path and starts the fetch, returning an entry
 * that callers subscribe to.
 */
package fi.solrato.mobiili.android.main.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;

import java.util.Date;
import java.util.List;

import api.HttpMethod;

import parser.JsonResponseParser;

public class Motds extends NetworkOperationModel {
	
	{
		setTimeout(5000);
		setHttpMethod(HttpMethod.GET);
		// The anonymous TypeReference subclass keeps the generic type List<Motd>, so Jackson
		// builds Motd objects instead of plain maps.
		setResponseParser(new JsonResponseParser(new TypeReference<List<Motd>>() {
		}));
	}
	
	public Motds() {
		super(OperationModel.Config.RESET_ON_LANGUAGE_CHANGE, OperationModel.Config.USE_CACHE);
	}
	
	/**
	 * The path is set on every call before fetchDefault().
	 */
	public OperationCacheEntry requestMotds() {
		setUrl("content-api/content/motds/");
		return fetchDefault();
	}
	
	public static class Motd {
		
		/**
		 * Jackson fills these private fields from the JSON keys id, text and date; the class
		 * exposes only getters.
		 */
		@JsonProperty("id")
		private String mId;
		@JsonProperty("text")
		private String mText;
		@JsonProperty("date")
		private Date mDate;
		
		public String getId() {
			return mId;
		}
		
		public String getText() {
			return mText;
		}
		
		public Date getDate() {
			return mDate;
		}
		
	}
}
