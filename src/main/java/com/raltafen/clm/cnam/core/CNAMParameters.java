package com.raltafen.clm.cnam.core;

/**
 * Base des classes de constantes des cles de parametres des services CNAM.
 */
public abstract class CNAMParameters {

}
