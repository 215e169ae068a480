package com.sytera.admob.mediation.unityads;

public final class R {
    private R(){}
}
