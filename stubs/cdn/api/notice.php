{
  "notices": [
    {
      "id": 1,
      "title": "Chào mừng",
      "time": "2026-12-16",
      "body": "Máy chủ thử nghiệm đã mở."
    }
  ]
}
