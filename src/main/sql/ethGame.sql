-- The game's database with a small sample to play with; loading it again starts it afresh.
DROP DATABASE IF EXISTS ethGame;
CREATE DATABASE ethGame;
USE ethGame;

CREATE TABLE Players (
	PlayerID INT AUTO_INCREMENT PRIMARY KEY,
	Username VARCHAR(64) NOT NULL UNIQUE,
	Password VARCHAR(64) NOT NULL
);

-- CurrentIP is '0' while the player is offline
CREATE TABLE PlayerStates (
	PlayerID INT PRIMARY KEY,
	CurrentIP VARCHAR(64) NOT NULL DEFAULT '0'
);

CREATE TABLE Locis (
	LociID INT AUTO_INCREMENT PRIMARY KEY,
	Description VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE AccessPoints (
	AccessPointID INT AUTO_INCREMENT PRIMARY KEY,
	MACAddress VARCHAR(17) NOT NULL UNIQUE,
	Latitude INT NOT NULL,
	Longitude INT NOT NULL,
	Altitude INT NOT NULL
);

CREATE TABLE LociAccessPoints (
	LociID INT NOT NULL,
	AccessPointID INT NOT NULL
);

-- columns in this order: the Master inserts without naming them
CREATE TABLE LociPlayers (
	LociID INT NOT NULL,
	PlayerID INT NOT NULL
);

INSERT INTO Players VALUES (1, 'alice', 'wonder'), (2, 'bob', 'builder'), (3, 'carol', 'singer');
INSERT INTO PlayerStates VALUES (1, '0'), (2, '0'), (3, '0');

-- the access points' coordinates lie inside a 1024x768 screen
INSERT INTO Locis VALUES (1, 'Lab'), (2, 'Hall');
INSERT INTO AccessPoints VALUES
	(1, '00:11:22:33:44:01', 150, 150, 0),
	(2, '00:11:22:33:44:02', 850, 150, 0),
	(3, '00:11:22:33:44:03', 850, 650, 0);
INSERT INTO LociAccessPoints VALUES (1, 1), (2, 2), (2, 3);
