-- Stand-in for the manager's database schema: only the tables and columns the plug-in and the stand-ins touch,
-- plus the seed rows of a new manager. Persistence1.open runs it (a statement ends with a line ending in ';').

CREATE TABLE managernodes (
	ManagerNodeID INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(255),
	InstallDirectory VARCHAR(1024)
);

CREATE TABLE administratorroles (
	AdministratorRoleID INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(1024),
	AllowGUI BOOLEAN DEFAULT FALSE NOT NULL,
	AllowWebService BOOLEAN DEFAULT FALSE NOT NULL,
	AllHosts BOOLEAN DEFAULT TRUE NOT NULL,
	AllSecurityProfiles BOOLEAN DEFAULT TRUE NOT NULL,
	Delegate BOOLEAN DEFAULT FALSE NOT NULL,
	ReadOnly BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE administrators (
	AdministratorID INT AUTO_INCREMENT PRIMARY KEY,
	Username VARCHAR(255) NOT NULL,
	Password VARCHAR(255),
	Name VARCHAR(255),
	Description VARCHAR(1024),
	Active BOOLEAN DEFAULT TRUE NOT NULL,
	AdministratorRoleID INT,
	Language VARCHAR(16),
	Country VARCHAR(16),
	ThemePath VARCHAR(255) DEFAULT 'theme/default/' NOT NULL,
	PasswordNeverExpires BOOLEAN DEFAULT FALSE NOT NULL,
	LastPasswordChange TIMESTAMP
);

CREATE TABLE rights (
	RightID INT AUTO_INCREMENT PRIMARY KEY,
	UniqueKey VARCHAR(255) NOT NULL
);

CREATE TABLE administratorrolerights (
	AdministratorRoleRightID INT AUTO_INCREMENT PRIMARY KEY,
	AdministratorRoleID INT NOT NULL,
	RightID INT NOT NULL
);

CREATE TABLE administratorsettings (
	AdministratorSettingID INT AUTO_INCREMENT PRIMARY KEY,
	AdministratorID INT NOT NULL,
	UniqueKey VARCHAR(255) NOT NULL,
	Value VARCHAR(4096)
);

CREATE TABLE alerttypes (
	UniqueKey VARCHAR(255) PRIMARY KEY,
	Hidden BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE activationcodes (
	ActivationCodeID INT AUTO_INCREMENT PRIMARY KEY,
	ActivationCode VARCHAR(255),
	VersionType INT DEFAULT 0 NOT NULL,
	ExpirationDate TIMESTAMP,
	GracePeriod INT,
	LicenseProfile BLOB
);

CREATE TABLE modulestatus (
	ModuleStatusID INT AUTO_INCREMENT PRIMARY KEY,
	Module INT NOT NULL,
	ActivationCodeID INT
);

CREATE TABLE hostgroups (
	HostGroupID INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(255) NOT NULL,
	ParentHostGroupID INT,
	Externally BOOLEAN DEFAULT FALSE NOT NULL,
	ExternalID VARCHAR(255)
);

CREATE TABLE hosts (
	HostID INT AUTO_INCREMENT PRIMARY KEY,
	Hostname VARCHAR(255) NOT NULL,
	Displayname VARCHAR(255),
	Externally BOOLEAN DEFAULT FALSE NOT NULL,
	ExternalID VARCHAR(255),
	HostGroupID INT,
	SecurityProfileID INT,
	Created TIMESTAMP,
	LastModified TIMESTAMP,
	AgentGUID VARCHAR(255),
	StateCode INT DEFAULT 0 NOT NULL,
	AgentStateCode INT DEFAULT 0 NOT NULL,
	ActivateAgent BOOLEAN DEFAULT FALSE NOT NULL,
	DeactivateAgent BOOLEAN DEFAULT FALSE NOT NULL,
	RequiresUpdate BOOLEAN DEFAULT FALSE NOT NULL,
	HostLevelConfiguration BOOLEAN DEFAULT FALSE NOT NULL,
	AgentDeploymentState INT DEFAULT 0 NOT NULL,
	ActiveErrorState INT DEFAULT 0 NOT NULL,
	Certificate BLOB,
	AgentReportedVersion VARCHAR(255),
	AgentReportedHostType VARCHAR(255),
	Hidden BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE activehosterrors (
	ActiveHostErrorID INT AUTO_INCREMENT PRIMARY KEY,
	HostID INT NOT NULL,
	Type INT NOT NULL,
	Description VARCHAR(4096),
	Time TIMESTAMP
);

CREATE TABLE hostassetimportances (
	HostAssetImportanceID INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(255) NOT NULL
);

CREATE TABLE securityprofiles (
	SecurityProfileID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096)
);

CREATE TABLE packetfilters (
	PacketFilterID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096),
	FilterAction INT,
	Priority INT,
	PacketDirection INT,
	FrameType INT,
	Frame INT,
	Protocol INT,
	ProtocolType INT,
	SourceIPType INT,
	SourceMACType INT,
	SourcePortType INT,
	SourcePorts VARCHAR(1024),
	DestinationIPType INT,
	DestinationMACType INT,
	DestinationPortType INT,
	DestinationPorts VARCHAR(1024),
	AnyFlags BOOLEAN DEFAULT TRUE NOT NULL
);

CREATE TABLE hostpacketfilters (
	HostPacketFilterID INT AUTO_INCREMENT PRIMARY KEY,
	HostID INT NOT NULL,
	PacketFilterID INT NOT NULL
);

CREATE TABLE securityprofilepacketfilters (
	SecurityProfilePacketFilterID INT AUTO_INCREMENT PRIMARY KEY,
	SecurityProfileID INT NOT NULL,
	PacketFilterID INT NOT NULL
);

CREATE TABLE portlists (
	PortListID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096),
	UserEdited BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE statefulfilters (
	StatefulFilterID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096)
);

CREATE TABLE iplists (
	IPListID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096)
);

CREATE TABLE schedules (
	ScheduleID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096)
);

CREATE TABLE interfacetypes (
	InterfaceTypeID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096),
	Matches VARCHAR(4096)
);

CREATE TABLE rulecontexts (
	RuleContextID INT AUTO_INCREMENT PRIMARY KEY,
	TBUID VARCHAR(64),
	Name VARCHAR(255) NOT NULL,
	Description VARCHAR(4096)
);

CREATE TABLE scheduledtasks (
	ScheduledTaskID INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(255),
	Type INT NOT NULL,
	Frequency INT DEFAULT 0 NOT NULL,
	Time TIMESTAMP,
	Schedule VARCHAR(255),
	NextRunTime TIMESTAMP,
	LastRunTime TIMESTAMP,
	Path VARCHAR(1024),
	AutoApplyDSRU BOOLEAN DEFAULT FALSE NOT NULL,
	Enabled BOOLEAN DEFAULT TRUE NOT NULL
);

CREATE TABLE settings (
	Name VARCHAR(255) NOT NULL,
	SecurityProfileID INT,
	Value VARCHAR(65536)
);

CREATE TABLE systemevents (
	SystemEventID INT AUTO_INCREMENT PRIMARY KEY,
	Time TIMESTAMP NOT NULL,
	Type VARCHAR(255) NOT NULL,
	TargetType VARCHAR(255),
	TargetID INT,
	TargetName VARCHAR(255),
	Description VARCHAR(255),
	Args VARCHAR(4096),
	AdministratorID INT
);

CREATE TABLE databaseproperties (
	Name VARCHAR(255) PRIMARY KEY,
	Value VARCHAR(65536)
);

CREATE TABLE vulnerabilityshieldupdates (
	VulnerabilityShieldUpdateID INT AUTO_INCREMENT PRIMARY KEY,
	FileName VARCHAR(255),
	Data BLOB,
	Version VARCHAR(64),
	MajorVersion INT,
	Available TIMESTAMP,
	Created TIMESTAMP,
	Applied BOOLEAN DEFAULT FALSE NOT NULL
);

-- Seed rows of a new manager

INSERT INTO managernodes (Name, InstallDirectory) VALUES ('localhost', NULL);

INSERT INTO administratorroles (Name, Description, AllowGUI, AllowWebService, AllHosts, AllSecurityProfiles, Delegate, ReadOnly)
	VALUES ('Full Access', 'Full access to the manager', TRUE, TRUE, TRUE, TRUE, TRUE, FALSE);

-- username admin, password Admin123! (MD5-crypt)
INSERT INTO administrators (Username, Password, Name, Description, Active, AdministratorRoleID, ThemePath, PasswordNeverExpires, LastPasswordChange)
	SELECT 'admin', '$1$0qtzMtV2$YRIxvXJ58JT1BFrHl1sZn/', 'admin', 'Administrator', TRUE, AdministratorRoleID, 'theme/default/', FALSE, CURRENT_TIMESTAMP
	FROM administratorroles WHERE Name = 'Full Access';

INSERT INTO rights (UniqueKey) VALUES ('viewOtherHosts'), ('viewNonHost'), ('viewOtherSecurityProfiles');

INSERT INTO administratorsettings (AdministratorID, UniqueKey, Value)
	SELECT AdministratorID, 'dashboard.showGuidanceMessage', 'true' FROM administrators WHERE Username = 'admin';

INSERT INTO hostassetimportances (Name) VALUES ('Critical'), ('High'), ('Medium'), ('Low');

INSERT INTO securityprofiles (TBUID, Name, Description)
	VALUES ('0CDDFFC1-5B9D-B8EE-E291-1654225FCDA2', 'OSCE Server', 'Security profile for the OfficeScan server.');

INSERT INTO packetfilters (TBUID, Name, Description, FilterAction, Priority, PacketDirection, FrameType, Frame, Protocol, ProtocolType,
		SourceIPType, SourceMACType, SourcePortType, DestinationIPType, DestinationMACType, DestinationPortType, DestinationPorts, AnyFlags)
	VALUES ('11D56577-0ED5-CA57-893A-D19DC83231D5', 'Manager', 'Allows connections to the manager.', 1, 0, 1, 1, 2048, 6, 4,
		0, 0, 0, 0, 0, 1, '4119,4120', TRUE);

INSERT INTO portlists (TBUID, Name, Description) VALUES ('F5210E7D-47BA-66C6-AC02-2AAC990D1A19', 'Manager', 'Ports of the manager.');

INSERT INTO statefulfilters (TBUID, Name, Description)
	VALUES ('5E3A7C21-9B4D-4F16-8A2E-6C1D0B7F3E94', 'Default Stateful Configuration', 'Stateful inspection with the usual options.');

INSERT INTO iplists (TBUID, Name, Description)
	VALUES ('8B1F4D62-3A7E-4C95-B0D8-2E6F9A1C5B37', 'Private Networks', 'The private IPv4 address ranges.');

INSERT INTO schedules (TBUID, Name, Description)
	VALUES ('C47E2A19-6D3B-4E81-9F5A-0B8C3D7E1A26', 'Business Hours', 'Weekdays from 8 to 18.');

INSERT INTO interfacetypes (TBUID, Name, Description, Matches)
	VALUES ('2D9C6B84-1E5F-4A37-8C0B-7F3A6E2D9C15', 'Wireless', 'Wireless network interfaces.', 'Wireless*');

INSERT INTO rulecontexts (TBUID, Name, Description)
	VALUES ('A6F03E57-8C2D-4B19-9E74-3D5B1A0F6C82', 'Restricted Context', 'Applies when the computer cannot reach the domain controller.');

-- default system settings the code loads (SecurityProfileID NULL)
INSERT INTO settings (Name, SecurityProfileID, Value) VALUES
	('reportFont', NULL, 'Arial'),
	('prServerUrl', NULL, ''),
	('prSessionTimeout', NULL, '300'),
	('installedVSUVersion', NULL, ''),
	('installedVSUDate', NULL, ''),
	('updateProxyFlag', NULL, 'false'),
	('updateProxyAuth', NULL, 'false'),
	('updateProxyHost', NULL, ''),
	('updateProxyPort', NULL, '0'),
	('updateProxyType', NULL, '0'),
	('updateProxyUser', NULL, ''),
	('updateProxyPass', NULL, ''),
	('exclusiveInterfacePatterns', NULL, ''),
	('minutesToTimeout', NULL, '30');
