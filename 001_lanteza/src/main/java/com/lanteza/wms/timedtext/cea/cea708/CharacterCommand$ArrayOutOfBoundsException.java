package com.lanteza.wms.timedtext.cea.cea708;

public class CharacterCommand$ArrayOutOfBoundsException extends RuntimeException {
}
