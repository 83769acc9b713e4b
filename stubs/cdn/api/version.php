{
  "ok": true,
  "data": {
    "manifest": "manifest.json"
  }
}
