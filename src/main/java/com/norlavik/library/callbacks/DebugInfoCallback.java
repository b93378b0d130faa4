package com.norlavik.library.callbacks;

import com.norlavik.library.model.DebugInfo;

/**
 * Receives the result of {@link com.norlavik.library.Indoors#getDebugInfo}.
 */
public interface DebugInfoCallback {

    void setDebugInfo(DebugInfo debugInfo);
}
