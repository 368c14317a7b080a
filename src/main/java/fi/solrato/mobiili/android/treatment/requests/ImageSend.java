/*
 * Uploads one JPEG image with a POST to the image upload path. prepareUpload stores the file name,
 * image URI and size on the model, then calls fetch with the file name. createCommand reads those
 * stored fields to build an UploadCommand, so they must be set before a command is built. The
 * reply is parsed into Response.
 */
package fi.solrato.mobiili.android.treatment.requests;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.network.BaseNetworkCommand;
import fi.solrato.mobiili.android.network.UploadCommand;
import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import operation.NetworkRequest;

import api.HttpMethod;

import parser.JsonResponseParser;

public class ImageSend extends NetworkOperationModel {

    public static class Response {

        @JsonProperty("id")
        private String mId;

        @JsonProperty("name")
        private String mName;

        @JsonProperty("type")
        private String mType;


        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

    }


    /**
     * Set only by prepareUpload; all three fields stay null until it has run.
     */
    private String fileName;
    private Uri imageUri;
    private Long fileSize;


    public ImageSend() {
        super();

        this.setHttpMethod(HttpMethod.POST);
        this.setUrl("content-api/images/upload");
    }

    public OperationCacheEntry prepareUpload(String name, Uri imageUri, Long fileSize) {
        this.fileName = name;
        this.imageUri = imageUri;
        this.fileSize = fileSize;
        return fetch(fileName);
    }

    @Override
    protected NetworkRequest createCommand() {
        BaseNetworkCommand command;

        // The constructor sets no response parser; this one is handed straight to the upload
        // command.
        JsonResponseParser parser = new JsonResponseParser(Response.class);

        // The content type is always "image/jpeg", whatever file imageUri points to.
        command = new UploadCommand(parser, fileName, "image/jpeg", imageUri, fileSize) {
        };

        // These settings are copied from the model as InnerCommand copies them, so the upload
        // goes to the model's URL.
        command.setScheme(this.getScheme());
        command.setHost(this.getHost());
        command.setUrl(this.getUrl());
        command.setPort(this.getPort());

        return command;
    }
}
