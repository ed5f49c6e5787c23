/*
 * Each result is passed first to the optional wrapped callback, then to the ICC_SDKHelpers
 * singleton's dispatch, tagged with this wrapper's type code.
 */
package com.melrodor.sdk;

class ICC_CallbackHelpers implements ICC_Callback
{

    public int type;
    public ICC_Callback originalCallback;

    public ICC_CallbackHelpers(int type)
    {
        this.type = type;
    }

    public ICC_CallbackHelpers(int type, ICC_Callback originalCallback_)
    {
        this.type = type;
        originalCallback = originalCallback_;
    }

    protected void dispatchOriginal(String content)
    {
        if (originalCallback != null)
        {
            originalCallback.result(content);
        }
    }

    @Override
    public void result(String content)
    {
        // The wrapped callback is called before dispatch, and a null callback is skipped, so
        // dispatch happens either way.
        dispatchOriginal(content);
        ICC_SDKHelpers.getInstance().dispatch(type,content);
    }
}
