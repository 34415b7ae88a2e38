/*
 * Stand-in for the office system maker's config-center SDK (not available outside its product):
 * a request to encrypt or decrypt the values of properties content with a secret key.
 */
package com.weaver.framework.configcenter.sdk.client.models;

public class SecretContentRequest extends BaseConfigRequest {
    private String content;
    private boolean encrypt;
    private String secretKey;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
