package fi.solrato.mobiili.android.main.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.PendingOperation;

import java.util.Date;
import java.util.List;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Fetches the messages of the day as a JSON array parsed into a list of Motd.
 */
public class Motds extends NetworkOperationModel {
	
	{
		// The instance initializer runs after the super constructor, so these settings apply to
		// every instance.
		setTimeout(5000);
		setMethod(HttpMethod.GET);
		setParser(new JsonResponseParser(new TypeReference<List<Motd>>() {
		}));
	}
	
	public Motds() {
		super(OperationModel.Config.RESET_ON_LANGUAGE_CHANGE, OperationModel.Config.USE_CACHE);
	}
	
	/**
	 * The path is set on every call before execute().
	 */
	public PendingOperation requestMotds() {
		setPath("content-api/content/motds/");
		return execute();
	}
	
	/**
	 * Jackson fills these fields from the "id", "text" and "date" JSON properties.
	 */
	public static class Motd {
		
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
