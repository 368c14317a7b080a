/*
 * A NetworkOperationModel that is marked Session.SessionScoped and adds no behaviour of its own.
 */
package fi.solrato.mobiili.android.util.model;

import fi.solrato.mobiili.android.session.Session;

public abstract class SessionOperationModel extends NetworkOperationModel implements Session.SessionScoped {

    /**
     * Implicitly calls NetworkOperationModel's varargs constructor with no configs, so neither
     * caching nor language reset is enabled.
     */
    protected SessionOperationModel() {

    }
    protected SessionOperationModel(Config... configs) {
        super(configs);
    }
}
