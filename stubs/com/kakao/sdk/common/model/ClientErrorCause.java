// Stand-in for the Kakao SDK's causes of a client-side error.
package com.kakao.sdk.common.model;

public enum ClientErrorCause { Cancelled, NotSupported, Unknown }
