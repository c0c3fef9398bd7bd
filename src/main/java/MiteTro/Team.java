package MiteTro;

// Representación táctica de la matriz de un equipo de fútbol
public class Team {
  // Modos de juegos
  public static final int MODE_HOME = 0;
  public static final int MODE_AWAY = 1;
  // Dimensiones de la formación
  private static final int ROWS    = 15;
  /**
   * Rows index x (0 to 14) and columns index y (0 to 21); evaluation and bestTargets use the same
   * order.
   */
  private static final int COLUMNS = 22;

  // Plano de juego
  public String      name;
  public Player players[];
  private Position      basePositions[];
  public short       evaluation[][][];
  public Position       bestTargets[];
  public short       bestScores[];
  public int         playerCount;
  public int         bodySprite;
  public int         nameSprite;
  public int         score;
  public int         side;

  /**
   * Constructor
   */
  public Team() {
    // Objeto vacío
  }

  /**
   * Constructor
   * 
   * @param name       Nombre del equipo
   * @param playerList Lista de jugadores
   * @param style      Formación táctica
   * @param power      Sprite del cuerpo de los jugadores
   * @param nameSprite Sprite del nombre del equipo
   * @param teamList   Lista de todos los jugadores
   * @param teamSize   Tamaño total de la lista de jugadores
   */ 
  public Team (String name, String playerList[], String style, 
		    int power, int nameSprite, Player teamList[], 
		    int teamSize) {
    this.name = name;
    playerCount = playerList.length;
    // The power argument sets the team's body sprite, not a skill value.
    bodySprite    = power;
    this.nameSprite  = nameSprite;
    //--- Crear al equipo
    players           = new Player [playerCount];
    basePositions     = new Position       [playerCount];
    // One score per player per square: 11 players take 11*15*22 = 3630 shorts.
    evaluation          = new short       [playerCount][ROWS][COLUMNS]; 
    bestScores        = new short       [playerCount]; 
    bestTargets   = new Position       [playerCount];
    score             = 0;
    // -1 is neither MODE_HOME nor MODE_AWAY: until side is set, nothing is mirrored and isOffside
    // uses its second branch.
    side         = -1;
    // Players whose name is not found in teamList stay null, and later loops dereference every
    // slot.
    for (int index1 = 0; index1 < playerCount; index1++) {
      basePositions  [index1] = new Position();
      bestTargets[index1] = new Position();
      // Asignar táctica y valores iniciales al jugador
      for (int index2 = 0; index2 < teamSize; index2++)
	if (playerList[index1].equals(teamList[index2].name)) {
	  // A name listed twice in teamList builds a fresh Player for each match, so the last one
	  // wins.
	  players     [index1] = new Player();
	  players     [index1].copyFrom (teamList[index2]);
	  players     [index1].label   = name;
	  // Each player is drawn with the team's body sprite.
	  players     [index1].bodySprite =  bodySprite;
	}
    }
    //--- Aplicar la formación seleccionada
    applyFormation (style);
  }

  /**
   * Reflejar la jugada en el espejo
   * 
   * @param position Posición del jugador
   */
  private void mirrorPosition (Position position) {
    // Flips y across the pitch: 20 becomes 1 and 0 becomes 21; x is unchanged.
    position.y = COLUMNS-position.y-1;
  }

  /**
   * Reflejar todas las jugadas
   */
  private void mirrorAll() {
      // Every player is mirrored, the goalkeeper included.
      for (int i = 0; i < playerCount; i++)
	  mirrorPosition(players[i].position);
  }
  
  /**
   * Asignar la táctica a todos los jugadores con los valores
   * iniciales para desarrollar la jugada
   * 
   * @param style
   */ 
  private void applyFormation(String style) {
    // All styles assume at least 11 players. An unknown style leaves players 1 to 10 at the
    // default Position.
    basePositions[0].set( 7,20); // Portero
    // Coordinates are for the unmirrored side, keeper at y 20; outfield squares span x 2 to 12 and
    // y 4 to 17, and getPosition flips them when side is MODE_HOME.
    if (style.equals("532")) {
      basePositions[1].set( 4,17);
      basePositions[2].set(10,17);
      basePositions[3].set( 7,15);
      basePositions[4].set( 2,14);
      basePositions[5].set(12,14);
      basePositions[6].set( 8,11);
      basePositions[7].set( 3, 9);
      basePositions[8].set(11, 8);
      basePositions[9].set( 5, 6);
      basePositions[10].set( 9, 4);
    }
    if (style.equals("442")) {
      basePositions[1].set( 5,17);
      basePositions[2].set( 9,17);
      basePositions[3].set( 2,15);
      basePositions[4].set(12,15);
      basePositions[5].set( 7,13);
      basePositions[6].set( 2,10);
      basePositions[7].set(12,10);
      basePositions[8].set( 7, 8);
      basePositions[9].set( 9, 5);
      basePositions[10].set( 5, 4);
    }
    if (style.equals("352")) {
      basePositions[1].set(7,17);
      basePositions[2].set(3,17);
      basePositions[3].set(11,17);
      basePositions[4].set(7,13);
      basePositions[5].set(2,11);
      basePositions[6].set(12,11);
      basePositions[7].set(5,8);
      basePositions[8].set(9,8);
      basePositions[9].set(5,4);
      basePositions[10].set(9,4);
    }
    if (style.equals("433")) {
      basePositions[1].set( 5,17);
      basePositions[2].set( 9,17);
      basePositions[3].set( 2,16);
      basePositions[4].set(12,16);
      basePositions[5].set( 7,11);
      basePositions[6].set( 3,11);
      basePositions[7].set(11,11);
      basePositions[8].set( 7, 6);
      basePositions[9].set( 4, 4);
      basePositions[10].set(10, 4);
    }
    if (style.equals("343")) {
      basePositions[1].set( 3,17);
      basePositions[2].set( 7,17);
      basePositions[3].set(11,17);
      basePositions[4].set( 7,13);
      basePositions[5].set( 2,10);
      basePositions[6].set(12,10);
      basePositions[7].set( 7, 8);
      basePositions[8].set( 4, 4);
      basePositions[9].set(10, 4);
      basePositions[10].set( 7, 4);
    }
  }

  /**
   * Determinar si un punto ya está ocupado por un jugador
   * 
   * @param pos Punto a verificar
   */ 
  public boolean isMarked (Position pos) {
    for (int i = 0; i < playerCount; i++)
      if (players[i].position.isSameAs(pos))
	return true;
    return false;
  }

  /**
   * Buscar el jugador más cercano a la posición
   * 
   * @param position Posición actual del jugador
   */
  public Player nearestTo (Position position) {
    // Only players closer than 40 count; the result is null when none is, or when there are no
    // players.
    int          smallestDistance = 40;
    Player  nearestPlayer    = null;
    for (int i = 0; i < playerCount; i++)
      if (position.distanceTo(players[i].position) < smallestDistance) {
	// Strict comparison keeps the earlier player on equal distances.
	nearestPlayer    = players[i];
	smallestDistance = position.distanceTo(players[i].position);
      }
    return nearestPlayer;
  }

  /**
   * Buscar al jugador con el balón
   */ 
  public Player getBallCarrier() {
    for (int i = 0; i < playerCount; i++)
      if (players[i].hasBall)
	return players[i];
    return null;
  }

  /**
   * Buscar al portero
   */
  public Player getGoalkeeper() {
    // The goalkeeper is found by role 1, not by index 0; the first such player is returned.
    for (int i = 0; i < playerCount; i++)
      if (players[i].role == 1)
	return players[i];
    return null;
  }
  
  /**
   * Buscar al jugador más rápido del equipo
   */
  public Player getPenaltyTaker() {
    if (playerCount == 0)
      return null;
    int  nearest = 0;
    // Ties keep the earlier index.
    for (int i = 1; i < playerCount; i++)
      if (players[i].speed > players[nearest].speed)
	nearest = i;
    return players[nearest];
  }

  /**
   * Actualizar los datos sobre los estados de los jugadores
   */
  public void updatePlayers() {
    for (int i = 0; i < playerCount; i++)
      players[i].resetFlags();
  }

  /**
   * Quitar el balón a todos los jugadores
   */
  public void prepareSetPiece() {
    for (int i = 0; i < playerCount; i++)
      players[i].hasBall = false;
  }

  /**
   * Deseleccionar a todos los jugadores activos
   */
  public void resetTurn() {
    for (int i = 0; i < playerCount; i++)
      players[i].active = false;
  }
  
  /**
   * Verificar que como mucho un jugador esté a la altura de la
   * posición o detrás de ella, según la dirección de juego
   *  
   * @param position Posición del jugador
   */
  boolean isOffside (Position position) {
    // Returns false as soon as a second player is level with or beyond the position in the play
    // direction. Zero or one such player gives true.
    int bestPlayer = -1;
    // With side 1 (MODE_AWAY) beyond means a larger or equal y; with any other side, a smaller or
    // equal one.
    if (side == 1) {
      for (int i = 0; i < playerCount; i++)
	if (players[i].position.y >= position.y) {
	  if (bestPlayer != -1)
	    return false;
	  else
	    bestPlayer = i;
	}
    }
    else {
      for (int i = 0; i < playerCount; i++)
	if (players[i].position.y <= position.y) {
	  if (bestPlayer != -1)
	    return false;
	  else
	    bestPlayer = i;
	}
    }
    return true;
  }
  
  /**
   * Verificar si algún jugador tiene el balón
   */
  public boolean hasBall() {
    for (int i = 0; i < playerCount; i++)
      if (players[i].hasBall)
	return true;
    return false;
  }
  
  /**
   * Colocar a los jugadores en sus posiciones de saque
   */
  public void placeForKickoff() {
    Position  ball = new Position( 7,11);
    // The goalkeeper goes back to his base square without the adjustments below.
    players[0].position.copyFrom(basePositions[0]);
    // Needs at least 11 players, since players[10] is read whatever playerCount is.
    int maxPlayer = 0;
    // When player 10 is flagged, players 9 and 10 take the kickoff spots next to the ball and are
    // left out of the loop below.
    if (players[10].hasBall) {
      players[ 9].position.set(8,11);
      players[10].position.set(7,11);
      maxPlayer = 9;
    } else
	maxPlayer = 11;
    for (int index = 1; index < maxPlayer; index++) {
      Position p = players[index].position;
      p.copyFrom(basePositions[index]);
      // Forward squares are pulled toward halfway: y 8 gives 22-((22-8)*2)/3 = 22-9 = 13, and y 4
      // gives 10. Squares from y 11 on move back one, 17 to 18.
      if (p.y < 11) 
	  p.y = COLUMNS-((COLUMNS-p.y)*2)/3;
      else
	  p.y++;
      // After this every moved player has y of at least 11; the nudge below then sends one on
      // (7,11) to (7,13) and one on (8,11) to (8,12).
      if (p.y < 11)
	  p.y = 11;
      // Players closer than 2 to the kickoff point (7,11) are pushed back by the gap, so nobody
      // stands on the ball.
      if (p.distanceTo (ball) < 2)
	  p.y += 2-p.distanceTo(ball);
    }
    // Resolves stacked positions by shifting the later player one step in x. A shift can create a
    // new clash that is not checked again.
    for (int m = 1; m < maxPlayer; m++)
      for (int n = 1; n < maxPlayer; n++)
	if (players[m].position.isSameAs(players[n].position) && m != n)
	  players[n].position.x++;
    // Kickoff positions are computed for one side and mirrored when side equals MODE_HOME.
    if (side == MODE_HOME) mirrorAll();
  }
  
  /**
   * Obtener la posición del jugador en una matriz de 15x22
   * 
   * @param index Id del jugador
   */
  Position getPosition (int index) {
    // Returns a copy, so mirroring here does not change the stored base position.
    Position vector = new Position(basePositions[index]);
    if (side == MODE_HOME) mirrorPosition(vector);
    return vector;
  }
  
  /**
   * Obtener la posición de un Jugador en particular
   * 
   * @param player Jugador a buscar
   */
  Position getPositionOf (Player player) {
    // Matches by reference, not by name.
    for (int i = 0; i < playerCount; i++)
      if (player == players[i]) return getPosition(i);
    // An unknown player gets a new default Position, not null.
    return new Position();
  }

  /**
   * Calcular las mejores posiciones para el jugador
   */
  void computeBestTargets() {
    for (int m = 0; m < playerCount; m++) {
      bestScores[m] = 0;
      // The border cells of the map are skipped, and only scores above 0 count. A player with no
      // positive cell keeps its old target and gets a best score of 0.
      for (int n = 1; n < (ROWS-1); n++)
	for (int p = 1; p < (COLUMNS-1); p++)
	  if (evaluation[m][n][p] > bestScores[m]) {
	    // On ties the first cell in scan order stays, lowest x first, then lowest y.
	    bestScores  [m] = evaluation[m][n][p];
	    bestTargets[m].set(n,p);
	  }
    }
  }
  
  /**
   * Calcular la distancia hasta el arco
   * 
   * @param player Jugador a verificar
   */
  int progressOf (Player player) {
    Position goal = new Position( 7, 0);
    // The goal is at y = 0, or at y = 21 when side equals MODE_HOME.
    if (side == MODE_HOME) goal.y = (COLUMNS-1);
    // For example, a player at (4,3) with side other than MODE_HOME is 3+3 = 6 from (7,0).
    return goal.distanceTo(player.position);
  }
  
  /**
   * Liberar la memoria de todos los datos del equipo
   */
  protected void release() {
    // playerCount keeps its value after release.
    for (int i = 0; i < playerCount; i++) {
      basePositions   [i] = null;
      bestTargets[i] = null;
      players         [i] = null;
    }
    players       = null;
    basePositions = null;
    evaluation      = null;
    bestScores    = null;
    bestTargets = null;
    players       = null;
  }
}
