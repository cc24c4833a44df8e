package com.talnelia.ssa.utils;

import com.talnelia.ssa.lib.utils.interfaces.IBase64Util;

import java.util.Base64;

public class Base64Util implements IBase64Util
{
    @Override
    public byte[] decode(String value)
    {
        // The server may break the image into lines, so take the MIME decoder
        return Base64.getMimeDecoder().decode(value);
    }
}
