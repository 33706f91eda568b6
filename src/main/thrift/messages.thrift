namespace java com.galrilor.wirelineprotocol.messages.v4

struct ConnectRequest {
  1: string user,
  2: string password
}

struct ConnectResponse {
  1: string catalog
}

struct ExecuteRequest {
  1: string sql
}

/** One column's value; an unset value is SQL NULL. */
struct Cell {
  1: optional string value
}

/** Either rows (columnNames and rows) or an updateCount. */
struct ExecuteResponse {
  1: optional list<string> columnNames,
  2: optional list<list<Cell>> rows,
  3: optional i64 updateCount
}

struct ErrorResponse {
  1: string errorString,
  2: optional string stackTrace,
  3: string sqlStateCode,
  4: i32 errorCode
}

struct WarningResponse {
  1: string warningString,
  2: optional string stackTrace,
  3: string sqlStateCode,
  4: i32 warningCode
}
