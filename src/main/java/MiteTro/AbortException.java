package MiteTro;

// Excepción propia del juego
public class AbortException extends Exception { }
