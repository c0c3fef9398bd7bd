package MiteTro;

// Excepción propia del juego
public class FormationException extends Exception { }
