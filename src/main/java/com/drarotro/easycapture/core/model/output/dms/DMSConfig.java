package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.template.DocumentType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The link to the DMS: where it answers (protocol + address + ":" + port), the account used, the
 * DMS type chosen for each document type, the bindings of capture fields to DMS metadata, and
 * whether its folders are scanned automatically.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSConfig {

    private String protocol;
    private String address;
    private String port;
    private String login;
    private String password;
    private boolean canValidate;
    private boolean autoScan;
    private List<DMSType> dmsTypes = new ArrayList<>();
    private List<CaptureToDMS> captureToDMSes = new ArrayList<>();

    /**
     * Keeps one DMS type per document type: the new one replaces the type chosen before.
     */
    public void addDmsType(DMSType dmsType) {
        dmsTypes.removeIf(t -> t.getDocumentType() == dmsType.getDocumentType());
        dmsTypes.add(dmsType);
    }

    /**
     * The DMS type chosen for a document type, or null.
     */
    public DMSType getDmsType(DocumentType documentType) {
        return dmsTypes.stream().filter(t -> t.getDocumentType() == documentType).findFirst().orElse(null);
    }

    /**
     * Removes the bindings of a document type.
     */
    public void resetCaptureToDMSes(DocumentType documentType) {
        captureToDMSes.removeIf(c -> c.getDocumentType() == documentType);
    }

    public void addCaptureToDMSes(List<CaptureToDMS> pCaptureToDMSes) {
        captureToDMSes.addAll(pCaptureToDMSes);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isCanValidate() {
        return canValidate;
    }

    public void setCanValidate(boolean canValidate) {
        this.canValidate = canValidate;
    }

    public boolean getAutoScan() {
        return autoScan;
    }

    public void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    public List<DMSType> getDmsTypes() {
        return dmsTypes;
    }

    public void setDmsTypes(List<DMSType> dmsTypes) {
        this.dmsTypes = dmsTypes;
    }

    public List<CaptureToDMS> getCaptureToDMSes() {
        return captureToDMSes;
    }

    public void setCaptureToDMSes(List<CaptureToDMS> captureToDMSes) {
        this.captureToDMSes = captureToDMSes;
    }
}
