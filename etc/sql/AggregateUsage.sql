-- SQL Server schema for the amounts aura reports (SqlUsageReporter): one row per user and UTC day.
CREATE TABLE dbo.AggregateUsage (
    [user_id]           NVARCHAR(256) NOT NULL,
    [date]              DATE          NOT NULL,
    [bytes_transferred] BIGINT        NOT NULL DEFAULT 0,
    [bytes_in]          BIGINT        NOT NULL DEFAULT 0,
    [bytes_out]         BIGINT        NOT NULL DEFAULT 0,
    [compute_units]     BIGINT        NOT NULL DEFAULT 0,
    CONSTRAINT PK_AggregateUsage PRIMARY KEY ([user_id], [date])
);
