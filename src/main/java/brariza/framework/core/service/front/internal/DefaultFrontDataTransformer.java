/*
 * Reports the configured encoding name: UTF-8 until setEncoding replaces it. The name is stored
 * without validation.
 */
package brariza.framework.core.service.front.internal;

import brariza.framework.core.service.front.IFrontDataTransformer;

/**
 * 설정된 인코딩을 알려주는 기본 구현 (기본값 UTF-8)
 */
public class DefaultFrontDataTransformer implements IFrontDataTransformer {

    private String encoding = "UTF-8";

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
